package com.weldedex.promo.sf.video;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.galvotor.proguard.FloatingView;

/**
 * The promo video in a popup over an activity; VideoPopupRunnable builds the popup.
 */
public class PromoVideoWrapper {
    public final Activity activity;
    public PromoVideo promoVideo;
    public FrameLayout videoContainer;
    public PopupWindow popupWindow;

    public PromoVideoWrapper(Activity activity) {
        this.activity = activity;
    }

    /** The player fills the popup. */
    public void initVideoView() {
        // videoContainer must be assigned before this call. The constructor leaves it null, so
        // calling this first throws NullPointerException.
        videoContainer.addView(new FloatingView(activity), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }
}
