/*
 * Gives the Unity side six no-argument entry points, each of which forwards to the matching kick
 * method of one LinePlatformUtility instance, passing this activity as the context the helper acts
 * on.
 */
package com.eltarex.android.eduapp36;

import com.eltarex.helper.LinePlatformUtility;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The app's activity: the Unity game runs in it, and Kicker's actions reach LinePlatformUtility
 * through it.
 */
public class EltarexUnityPlayerActivity extends UnityPlayerActivity {

    /**
     * Created with the activity and shared by all six forwarding methods.
     */
    private final LinePlatformUtility linePlatformUtility = new LinePlatformUtility();

    public void lineSend() {
        linePlatformUtility.kickLineSend(this);
    }

    public void lineAddFriend() {
        linePlatformUtility.kickLineAddFriend(this);
    }

    public void twitterFollow() {
        linePlatformUtility.kickTwitterFollow(this);
    }

    public void facebookFollow() {
        linePlatformUtility.kickFaceBookFollow(this);
    }

    public void instagramFollow() {
        linePlatformUtility.kickInstagramFollow(this);
    }

    public void copySentence() {
        linePlatformUtility.kickCopySentence(this);
    }
}
