// Stand-in for the Unity engine's host activity: it only creates the player whose view the app attaches.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
    }

    /**
     * Unlike Unity's, this leaves the player running instead of shutting it down.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
