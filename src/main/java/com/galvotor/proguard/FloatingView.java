/*
 * A VideoView that records its own playback state, set on start, pause, release, completion and
 * error, for callers to read.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.widget.VideoView;

/**
 * The promo video's player view, keeping the state the lifecycle callbacks check.
 */
public class FloatingView extends VideoView {
    private PlayerState state = PlayerState.IDLE;

    public FloatingView(Context context) {
        super(context);
        setOnCompletionListener(mp -> state = PlayerState.PLAYBACK_COMPLETED);
        // Returning true marks the error as handled, so VideoView shows no error dialog.
        setOnErrorListener((mp, what, extra) -> {
            state = PlayerState.ERROR;
            return true;
        });
    }

    public PlayerState getState() {
        return state;
    }

    @Override
    public void start() {
        super.start();
        state = PlayerState.STARTED;
    }

    @Override
    public void pause() {
        super.pause();
        state = PlayerState.PAUSED;
    }

    public void release() {
        // Stopping playback frees the player, and the state goes back to IDLE.
        stopPlayback();
        state = PlayerState.IDLE;
    }
}
