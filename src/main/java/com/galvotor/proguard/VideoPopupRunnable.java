/*
 * Runnable that builds a video popup for a PromoVideoWrapper: a new PromoVideo and FrameLayout
 * container, the video view set up by the wrapper, and a PopupWindow sized from dimension
 * resources. Any popup already held by the wrapper is dismissed before being replaced. The new
 * popup copies the activity window's layout flags into its content view and gets its window layout
 * type set through reflection.
 */
package com.galvotor.proguard;

import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.galvotor.common.tough.R;
import com.weldedex.promo.sf.video.PromoVideo;
import com.weldedex.promo.sf.video.PromoVideoWrapper;

import java.lang.reflect.Method;

public class VideoPopupRunnable implements Runnable {

    public final PromoVideoWrapper wrapper;

    public VideoPopupRunnable(PromoVideoWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void run() {
        wrapper.promoVideo = new PromoVideo(wrapper.activity);

        // The container uses the application context, while PromoVideo gets the activity itself.
        wrapper.videoContainer = new FrameLayout(wrapper.activity
                .getApplicationContext());
        wrapper.initVideoView();

        // Dismissing the previous popup first keeps it from remaining open once its reference is
        // overwritten.
        if (wrapper.popupWindow != null) {
            wrapper.popupWindow.dismiss();
        }

        wrapper.popupWindow = new PopupWindow(wrapper.videoContainer,
                (int) wrapper.activity.getResources()
                        .getDimension(R.dimen.dl_vd_parent_width),
                (int) wrapper.activity.getResources().getDimension(
                        R.dimen.dl_vd_parent_height));

        // The activity's window attribute flags are passed as system UI visibility of the popup
        // content.
        wrapper.popupWindow.getContentView().setSystemUiVisibility(
                wrapper.activity.getWindow().getAttributes().flags);

        // setWindowLayoutType is hidden, so it is called through reflection
        try {
            // Any reflection failure is caught and ignored, leaving the popup with its default
            // layout type.
            Method setWindowLayoutType = PopupWindow.class.getDeclaredMethod("setWindowLayoutType", int.class);
            setWindowLayoutType.setAccessible(true);
            setWindowLayoutType.invoke(wrapper.popupWindow, 1002);
        } catch (Exception e) {
        }
    }

}
