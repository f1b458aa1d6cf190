package com.ralbevik.untierope.b;

import android.app.Activity;

import com.galvotor.VideoListener;

/**
 * The game's rewarded video: one instance, bound to the host activity and the game's listener.
 */
public class CarpVideoManager {
    private static CarpVideoManager instance;
    private Activity activity;
    private VideoListener listener;

    public static synchronized CarpVideoManager getInstance() {
        if (instance == null) {
            instance = new CarpVideoManager();
        }
        return instance;
    }

    public void init(Activity activity, VideoListener listener) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public boolean isPlayable() {
        throw new UnsupportedOperationException("not joined yet");
    }

    public boolean showVideo(Activity activity) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void release() {
        activity = null;
        listener = null;
    }
}
