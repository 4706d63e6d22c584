/*
 * Checks that getUserId makes an id once, stores it in the default shared preferences and returns
 * the same value later, and that getCountry follows the default locale.
 */
package com.eltarex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.eltarex.android.eduapp36.EltarexUnityPlayerActivity;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EltarexAccessLogUtilityTest {

    @Test
    public void userIdIsMadeOnceAndKeptAndCountryIsTheLocales() {
        Robolectric.buildActivity(EltarexUnityPlayerActivity.class).setup();
        String userId = EltarexAccessLogUtility.getUserId();
        // Expected shape: AAI, then 14 digits, then 6 letters or digits, 23 characters in all.
        assertTrue(userId, userId.matches("AAI\\d{14}[0-9a-zA-Z]{6}"));
        assertEquals(userId, EltarexAccessLogUtility.getUserId());
        assertEquals(userId, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("EltarexAdUserId", null));
        // Changing the default locale is enough to make getCountry return JP.
        Locale.setDefault(Locale.JAPAN);
        assertEquals("JP", EltarexAccessLogUtility.getCountry());
    }
}
