// Stand-in for the Unity engine's UnityPlayerActivity: the engine is a host program and is not
// rebuilt here. It sets UnityPlayer.currentActivity, as the engine does, and shows a plain
// placeholder view where the game would draw.
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

/**
 * Unlike Unity's, this forwards no pause or resume.
 */
public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        View game = new View(this);
        game.setBackgroundColor(Color.rgb(0x20, 0x40, 0x80));
        setContentView(game);
    }
}
