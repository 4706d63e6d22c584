/*
 * Gives the app a user ID that is kept in default shared preferences and created on first use.
 * getUserId reads the stored value. When it is missing or empty, it builds one with makeRegkey
 * from a fixed prefix, the local timestamp from getYmdHis and six random characters from randmoji,
 * then stores it. getCountry is separate and reads the default locale.
 */
package com.eltarex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class EltarexAccessLogUtility {
    public static final String prefKeyUserId = "EltarexAdUserId";

    public static String getUserId() {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        // UnityPlayer.currentActivity must be set before this call, since it is dereferenced
        // without a check.
        String userId = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(prefKeyUserId, "");
        if (userId == null || userId.isEmpty()) {
            userId = makeRegkey();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
            editor.putString(prefKeyUserId, userId);
            // commit writes synchronously, so the new ID is saved before it is returned and later
            // calls read the same value.
            editor.commit();
        }
        return userId;
    }
    public static String makeRegkey( ) {
        // The result has 3 prefix characters, 14 timestamp digits and 6 random characters, for 23
        // characters in all.
        return  "AAI" + getYmdHis() + randmoji(6);
    }
    public static String getYmdHis() {
        Calendar cal = Calendar.getInstance();
        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH);
        int d = cal.get(Calendar.DAY_OF_MONTH);
        int h = cal.get(Calendar.HOUR_OF_DAY);
        int n = cal.get(Calendar.MINUTE);
        int s = cal.get(Calendar.SECOND);
        // Calendar.MONTH counts from 0, so ++m turns January's 0 into 01 in the output.
        return String.format("%04d%02d%02d%02d%02d%02d",y, ++m, d, h, n, s);
    }
    public static String randmoji(int length) {
        // The 62 characters are 10 digits, then 26 lowercase and 26 uppercase letters.
        String characters = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String string = "";
        Random rand = new Random(System.currentTimeMillis());
        for (int i = 0; i < length; i++) {
            // pos is below the alphabet length, so pos + 1 never exceeds it.
            int pos = rand.nextInt(characters.length());
            string += characters.substring(pos, pos + 1);
        }
        return string;
    }

    public static String getCountry() {
        // The result is empty when the default locale has no country set.
        return Locale.getDefault().getCountry();
    }
}
