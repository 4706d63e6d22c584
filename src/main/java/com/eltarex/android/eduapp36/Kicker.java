/*
 * Forwards share, add-friend, follow and copy-sentence requests to the activity passed in, always
 * running the activity's method on its UI thread through runOnUiThread. The two messaging actions
 * first check that one specific app package is installed, and do nothing when it is missing; the
 * follow and copy actions run with no check.
 */
package com.eltarex.android.eduapp36;

import android.app.Activity;
import android.content.pm.PackageManager;

public class Kicker {
    // UTM
    public static final String EltarexAdBannerUrlE = "http://adbanner.example/?utm_source=app&utm_campaign=bnr&utm_medium=ea36and";
    public static final String EltarexAdBannerUrlJ = "http://adbanner.example/?utm_source=app&utm_campaign=bnr&utm_medium=ea36and";

    /**
     * Reports 1 when the package is found and 0 otherwise, as an int rather than a boolean, by
     * delegating to the private check that the kick methods also use.
     */
    public int isLineReady(Activity acc) {
        return _isLineReady(acc);
    }

    private int _isLineReady(Activity acc) {
        int islineReady = 0;
        PackageManager pm = acc.getPackageManager();

        try {
            // getApplicationInfo throws NameNotFoundException when the package is not installed,
            // so reaching the next line means it is present; the returned info is ignored.
            pm.getApplicationInfo("jp.naver.line.android", PackageManager.GET_META_DATA);
            islineReady = 1;
        } catch(PackageManager.NameNotFoundException e) {
        }

        return islineReady;
    }

    // LINE Send
    public void kickLineSend(final Activity acc) {
        // Returns without posting anything when the package is missing, so the caller gets no
        // error or callback in that case.
        if (_isLineReady(acc) == 0)
            return;
        // The cast assumes the passed activity is a EltarexUnityPlayerActivity; any other kind
        // throws ClassCastException on the UI thread.
        acc.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((EltarexUnityPlayerActivity)acc).lineSend();
            }
        });
    }

    // LINE Company Add Friend
    public void kickLineAddFriend(final Activity acc) {
        // Same install check as the send path; the add-friend request is dropped when it fails.
        if (_isLineReady(acc) == 0)
            return;

        acc.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((EltarexUnityPlayerActivity)acc).lineAddFriend();
            }
        });
    }

    // Twitter Follow
    public void kickTwitterFollow(final Activity acc) {
        // There is no install check here, so the runnable is posted whatever apps are present.
        acc.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((EltarexUnityPlayerActivity)acc).twitterFollow();
            }
        });
    }

    // Face Book Follow
    public void kickFaceBookFollow(final Activity acc) {
        acc.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((EltarexUnityPlayerActivity)acc).facebookFollow();
            }
        });
    }

    // Instagram Follow
    public void kickInstagramFollow(final Activity acc) {
        acc.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((EltarexUnityPlayerActivity)acc).instagramFollow();
            }
        });
    }

    // Copy Sentence
    public void kickCopySentence(final Activity acc) {
        acc.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((EltarexUnityPlayerActivity)acc).copySentence();
            }
        });
    }

}
