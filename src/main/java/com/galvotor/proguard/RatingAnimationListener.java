package com.galvotor.proguard;

import android.view.animation.Animation;

public class RatingAnimationListener implements Animation.AnimationListener {

    public RatingAnimationListener(RatingDialog2 dialog2) {
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Restarts the set when it ends, looping until stopAnimations sets it to null.
        if (RatingDialog2.animationSet != null) {
            RatingDialog2.animationSet.reset();
            RatingDialog2.animationSet.start();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
