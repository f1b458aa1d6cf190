/*
 * Animation listener that restarts AnimatedRatingDialog's static animation set each time it ends,
 * looping until stopAnimations sets it to null. The dialog passed in is not kept.
 */
package com.galvotor.proguard;

import android.view.animation.Animation;

public class RatingAnimationListener implements Animation.AnimationListener {

    public RatingAnimationListener(AnimatedRatingDialog dialog) {
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (AnimatedRatingDialog.animationSet != null) {
            AnimatedRatingDialog.animationSet.reset();
            AnimatedRatingDialog.animationSet.start();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
