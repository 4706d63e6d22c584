// Stand-in for the Unity engine's UnityPlayer: the engine is a host program and is not rebuilt here.
// It holds only what the app uses, the activity that the engine runs in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
