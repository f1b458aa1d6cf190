/*
 * Chains a second animation onto the end of the action image's entrance animation, starting an
 * endless pulse on the activity's actionView; only onAnimationEnd does anything.
 */
package com.galvotor.proguard;

import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

/**
 * After the action image pops in, it pulses between 1.0 and 1.1 until the screen pauses.
 */
public class PulseAnimationListener implements Animation.AnimationListener {
    private final InterstitialActivity activity;

    public PulseAnimationListener(InterstitialActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Pivots of 0.5 relative to self scale around the image's centre, so it grows 10% in place
        // instead of toward the bottom right.
        ScaleAnimation pulse = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(500);
        pulse.setInterpolator(new DecelerateInterpolator());
        // With REVERSE and INFINITE, each 500 ms grow is followed by a 500 ms shrink, over and
        // over.
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        activity.actionView.startAnimation(pulse);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
