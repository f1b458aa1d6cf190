/*
 * A process-wide player built on the application context, so it holds no activity. Each play
 * releases the previous player first, so this instance plays one sound at a time. A sound that is
 * not looping releases its player when it finishes, through the completion listener.
 */
package com.ralbevik.untierope.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

/**
 * Plays a sound from assets, one at a time.
 */
public class SoundManager {
    private static SoundManager instance;
    private final Context context;
    private MediaPlayer player;

    private SoundManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SoundManager getInstance(Context context) {
        if (instance == null) {
            instance = new SoundManager(context);
        }
        return instance;
    }

    public void play(String assetName, boolean loop) {
        stop();
        // try-with-resources closes the descriptor after setup, which MediaPlayer allows once
        // setDataSource has returned.
        try (AssetFileDescriptor afd = context.getAssets().openFd(assetName)) {
            player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.setLooping(loop);
            player.setOnCompletionListener(mp -> stop());
            player.prepare();
            player.start();
        } catch (Exception e) {
            LogUtil.log("SoundManager", "play " + assetName + " failed: " + e);
            // Releases a half-built player, so a failed play leaves none behind.
            stop();
        }
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
