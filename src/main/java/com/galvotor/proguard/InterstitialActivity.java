/*
 * Full-screen activity that shows an image-based interstitial described by a Data object passed in
 * the launching intent. start() packs the Data under "ad_data"; onCreate reads it back, wires the
 * close and click handlers, and loads the background image. The close and ad views are made
 * visible only once a non-null bitmap arrives. Outcomes go to the shared listener of
 * InterstitialAdManager (displayed, clicked, error, dismissed) and to AdEventLogger with a
 * show-state code, while clicks are reported through AdStatsReporter and opened by
 * BrowserIntentHandler. onResume starts a scale animation on the action image and onPause clears
 * it.
 */
package com.galvotor.proguard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galvotor.CarpError;
import com.galvotor.common.tough.R;
import com.weldedex.promo.sf.stump.Data;

public class InterstitialActivity extends Activity {
    public InterstitialAdManager adManager;

    /**
     * Set to this in onCreate and used as the Context for all reporting and image-loading calls.
     */
    public Context activity;
    public ImageView backgroundView;
    public Data adData;
    /**
     * Starts at 0, so the first click always passes the two-second check.
     */
    public long lastClickTime = 0L;
    public ImageView actionView;

    /**
     * FLAG_ACTIVITY_NEW_TASK allows launching from a non-Activity context. adData travels as a
     * Parcelable extra, which onCreate reads back with getParcelableExtra.
     */
    public static void start(Context context, Data adData) {
        Intent intent = new Intent(context, InterstitialActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ad_data", adData);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Reports the close before super.onBackPressed finishes the activity.
        AdEventLogger.reportClose(activity, adData);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Between HONEYCOMB and KITKAT (both excluded) it hides the navigation bar and goes
        // fullscreen on the decor view. From KITKAT on it uses immersive mode through the window
        // attributes. Older versions get neither.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            window.setAttributes(params);
        }

        getWindow().setBackgroundDrawableResource(R.color.translucent);
        setContentView(R.layout.promo_interstitial_activity);
        activity = this;

        View parent = findViewById(R.id.rl_parent);
        backgroundView = findViewById(R.id.iv_is_bg);
        ImageView closeView = findViewById(R.id.iv_close);
        ImageView adView = findViewById(R.id.iv_ad);
        actionView = findViewById(R.id.iv_is_action);

        // Fetched before the null check, so onDestroy can still notify the listener after an early
        // finish.
        adManager = InterstitialAdManager.getInstance();
        adData = getIntent().getParcelableExtra("ad_data");
        // A missing extra is reported as an internal error with show state 6, and adData is still
        // null when passed to reportShowState. Returning here skips handler wiring and image
        // loading.
        if (adData == null) {
            adManager.listener.onError(CarpError.INTERNAL_ZC_ERROR);
            AdEventLogger.reportShowState(activity, adData, 6);
            finish();
            return;
        }

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdEventLogger.reportClose(activity, adData);
                InterstitialActivity.this.finish();
            }
        });

        // The whole parent layout acts as the ad's click target.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore repeated clicks within two seconds
                if (System.currentTimeMillis() - lastClickTime > 2000L) {
                    // Builds a new AdItem from adInfo on each accepted click and resets the
                    // debounce clock.
                    AdItem adItem = new AdItem(adData.adInfo);
                    lastClickTime = System.currentTimeMillis();
                    AdStatsReporter.reportAdEvent(activity, "", adItem);
                    BrowserIntentHandler launcher = new BrowserIntentHandler(activity);
                    launcher.openLink(adItem, false);
                    adManager.listener.onClicked();
                }
            }
        });

        ImageLoaderHelper.getImageLoader(this).displayImage(adData.imageUrl, backgroundView, ImageLoaderHelper.getDisplayOptions(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Only a non-null bitmap counts as displayed, and only then do the close and ad
                // views become visible and the action image load. The show state reported is 0.
                if (loadedImage != null) {
                    adManager.listener.onInterstitialDisplayed();
                    closeView.setVisibility(View.VISIBLE);
                    adView.setVisibility(View.VISIBLE);
                    fitBackground(loadedImage);

                    ImageLoaderHelper.getImageLoader(activity).displayImage(adData.actionImageUrl, actionView, ImageLoaderHelper.getDisplayOptions());
                    AdEventLogger.reportShowState(activity, adData, 0);
                } else {
                    // A null bitmap finishes the activity with show state 4, like a failure, but
                    // without calling onError.
                    InterstitialActivity.this.finish();
                    AdEventLogger.reportShowState(activity, adData, 4);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A failed download reports the image error to the listener, then finishes and
                // logs show state 4.
                adManager.listener.onError(CarpError.IMAGE_DOWNLOAD_FAIL_ZC_ERROR);
                InterstitialActivity.this.finish();
                AdEventLogger.reportShowState(activity, adData, 4);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, including the early-finish and load-failure paths, so the
        // listener always gets a dismissal.
        adManager.listener.onInterstitialDismissed();
    }

    @Override
    public void onPause() {
        super.onPause();
        actionView.clearAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scales the action image from 50% to 110% around its centre over 300 ms. The listener is
        // given this activity.
        ScaleAnimation animation = new ScaleAnimation(0.5F, 1.1F, 0.5F, 1.1F, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        animation.setDuration(300L);
        animation.setAnimationListener(new PulseAnimationListener(this));
        actionView.startAnimation(animation);
    }

    /**
     * Sizes the background to the largest box with the bitmap's aspect ratio that fits the window
     * minus the padding. For example, a 600x900 image in 1000x1200 of space has a ratio of 1.5,
     * above 1.2, so the width becomes 600*1200/900 = 800 and the height stays 1200.
     */
    public final void fitBackground(Bitmap loadedImage) {
        int imageWidth = loadedImage.getWidth();
        int imageHeight = loadedImage.getHeight();
        int contentWidth;
        int contentHeight;

        View decorView = getWindow().getDecorView();
        contentWidth = decorView.getWidth();
        contentHeight = decorView.getHeight();
        // Before layout the decor view can report 0, so the screen size from display metrics is
        // used instead.
        if (contentWidth == 0 || contentHeight == 0) {
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            contentWidth = displayMetrics.widthPixels;
            contentHeight = displayMetrics.heightPixels;
        }

        // Padding is removed from both sides on each axis, hence the factor 2.
        contentWidth -= 2 * CommonUtils.getDimensionPixelSize(activity, R.dimen.dl_is_bg_padding_left_right);
        contentHeight -= 2 * CommonUtils.getDimensionPixelSize(activity, R.dimen.dl_is_bg_padding_top_bottom);
        float imageRatio = 1.0F * imageHeight / imageWidth;
        float contentRatio = 1.0F * contentHeight / contentWidth;
        // A taller image is limited by height and its width is scaled down; otherwise it is
        // limited by width. For a 1000x500 image in 1000x1200 of space, the height becomes
        // 500*1000/1000 = 500.
        if (imageRatio > contentRatio) {
            contentWidth = (int) (1.0F * imageWidth * contentHeight / imageHeight);
        } else {
            contentHeight = (int) (1.0F * imageHeight * contentWidth / imageWidth);
        }

        ViewGroup.LayoutParams params = backgroundView.getLayoutParams();
        params.width = contentWidth;
        params.height = contentHeight;
        backgroundView.setLayoutParams(params);
    }
}
