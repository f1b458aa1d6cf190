/*
 * Shows a full-screen interstitial ad built from a Data object passed as the "ad_data" Intent
 * extra. onCreate hides the system bars and loads the ad's background image. Once the image
 * arrives, it sizes the image to the screen minus padding while keeping its aspect ratio, reveals
 * the close button and ad view, loads the action image and reports show state 0. Failures report a
 * show state and finish the activity. Clicks, display, errors and dismissal are passed to the
 * listener held by the InterstitialAdManager singleton, and the action image pulses between
 * onResume and onPause.
 */
package com.weldedex.promo.sf.interstitial;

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
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galvotor.CarpError;
import com.galvotor.common.tough.R;
import com.galvotor.proguard.AdEventLogger;
import com.galvotor.proguard.AdItem;
import com.galvotor.proguard.AdStatsReporter;
import com.galvotor.proguard.BrowserIntentHandler;
import com.galvotor.proguard.CommonUtils;
import com.galvotor.proguard.InterstitialAdManager;
import com.galvotor.proguard.ImageLoaderHelper;
import com.weldedex.promo.sf.stump.Data;

public class InterstitialActivity extends Activity {
    public static final String TAG = InterstitialActivity.class.getSimpleName();
    private ImageView backgroundImage;
    private ImageView closeBtn;
    private ImageView adImage;
    ImageView actionImage;
    private Data adData;
    private InterstitialAdManager adManager;
    private Context context;
    private long lastClickTime = 0;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it. The data must be Parcelable,
     * since onCreate reads it back with getParcelableExtra.
     */
    public static void start(Context context, Data data) {
        Intent intent = new Intent(context, InterstitialActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ad_data", data);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Above Honeycomb and below KitKat the bars are hidden through the decor view; from KitKat
        // on, immersive mode is set through the window attributes instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            Window window = getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            window.setAttributes(attributes);
        }
        getWindow().setBackgroundDrawableResource(R.color.translucent);
        setContentView(R.layout.promo_interstitial_activity);
        context = this;
        View parent = findViewById(R.id.rl_parent);
        backgroundImage = findViewById(R.id.iv_is_bg);
        closeBtn = findViewById(R.id.iv_close);
        adImage = findViewById(R.id.iv_ad);
        actionImage = findViewById(R.id.iv_is_action);
        adManager = InterstitialAdManager.getInstance();
        adData = getIntent().getParcelableExtra("ad_data");
        // Without the extra, the listener gets an error, show state 6 is reported and the activity
        // finishes. The return keeps the click and image code below from using the null data, and
        // onDestroy still sends onInterstitialDismissed afterwards.
        if (adData == null) {
            adManager.listener.onError(CarpError.INTERNAL_ZC_ERROR);
            AdEventLogger.reportShowState(context, adData, 6);
            finish();
            return;
        }
        // Close only reports and finishes; the dismissed callback comes from onDestroy.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdEventLogger.reportClose(context, adData);
                finish();
            }
        });
        // The whole parent layout is the click target, not just the image.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports, tracks and tells the listener of a click at most once every 2000 ms.
                if(System.currentTimeMillis() - lastClickTime > 2000) {
                    // Tracking data is built from adInfo anew on each accepted click.
                    AdItem record = new AdItem(adData.adInfo);
                    lastClickTime = System.currentTimeMillis();
                    AdStatsReporter.reportAdEvent(context, "tctc", record);
                    BrowserIntentHandler clickTracker = new BrowserIntentHandler(context);
                    clickTracker.openLink(record, false);
                    adManager.listener.onClicked();
                }
            }
        });

        // The close button and ad view stay hidden until this load succeeds.
        ImageLoaderHelper.getImageLoader(this).displayImage(adData.imageUrl, backgroundImage, ImageLoaderHelper.getDisplayOptions(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // The listener gets an image error before the activity finishes, and show state 4
                // is reported.
                adManager.listener.onError(CarpError.IMAGE_DOWNLOAD_FAIL_ZC_ERROR);
                finish();
                AdEventLogger.reportShowState(context, adData, 4);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // A null bitmap also finishes with state 4, but here the listener gets no error
                // callback.
                if(loadedImage == null) {
                    finish();
                    AdEventLogger.reportShowState(context, adData, 4);
                    return;
                }
                adManager.listener.onInterstitialDisplayed();
                closeBtn.setVisibility(View.VISIBLE);
                adImage.setVisibility(View.VISIBLE);
                int bitmapWidth = loadedImage.getWidth();
                int bitmapHeight = loadedImage.getHeight();
                View decorView = getWindow().getDecorView();
                int screenWidth = decorView.getWidth();
                int screenHeight = decorView.getHeight();
                // The decor view may not be laid out yet and so report zero size; display metrics
                // are used instead.
                if(screenWidth == 0 || screenHeight == 0) {
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    screenWidth = dm.widthPixels;
                    screenHeight = dm.heightPixels;
                }

                // The available area is the screen minus the horizontal and vertical padding,
                // taken on both sides.
                int candidateWidth = screenWidth - CommonUtils.getDimensionPixelSize(context, R.dimen.dl_is_bg_padding_left_right) * 2;
                int candidateHeight = screenHeight - CommonUtils.getDimensionPixelSize(context, R.dimen.dl_is_bg_padding_top_bottom) * 2;

                int finalWidth = 0;
                int finalHeight = 0;
                // If the bitmap is proportionally taller than the area, height is the limit;
                // otherwise width is. Example: a 600x1200 bitmap (2.0) in a 1000x1600 area (1.6)
                // gets height 1600 and width 600*1600/1200 = 800. A 1200x600 bitmap in the same
                // area gets width 1000 and height 500.
                if((1.0f * bitmapHeight) / bitmapWidth > (1.0f * candidateHeight / candidateWidth)) {
                    finalHeight = candidateHeight;
                    finalWidth = (int)((1.0f * bitmapWidth * candidateHeight) / bitmapHeight);
                } else {
                    finalHeight = (int)((1.0f * bitmapHeight * candidateWidth) / bitmapWidth);
                    finalWidth = candidateWidth;
                }
                ViewGroup.LayoutParams layoutParams = backgroundImage.getLayoutParams();
                layoutParams.width = finalWidth;
                layoutParams.height = finalHeight;

                backgroundImage.setLayoutParams(layoutParams);
                // The action image is loaded only after the background fits, with no listener for
                // failure.
                ImageLoaderHelper.getImageLoader(context).displayImage(adData.actionImageUrl, actionImage, ImageLoaderHelper.getDisplayOptions());
                // State 0 is reported only after the background has been sized.
                AdEventLogger.reportShowState(context, adData, 0);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Grows the action image from half size to 110% around its centre over 300 ms, restarting
        // on every resume.
        ScaleAnimation animation1 = new ScaleAnimation(0.5f, 1.1f,
                0.5f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        animation1.setDuration(300);

        animation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the intro, the image pulses endlessly between 100% and 110%, reversing
                // every 500 ms.
                ScaleAnimation animation2 = new ScaleAnimation(1.0f, 1.1f,
                        1.0f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);

                animation2.setDuration(500);

                animation2.setInterpolator(new DecelerateInterpolator());
                animation2.setRepeatMode(Animation.REVERSE);
                animation2.setRepeatCount(Animation.INFINITE);

                actionImage.setAnimation(animation2);
                actionImage.startAnimation(actionImage.getAnimation());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        actionImage.startAnimation(animation1);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the pulse while the activity is not in front; onResume starts it again.
        actionImage.clearAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs for every destruction, including the early exits from onCreate and after failed
        // image loads.
        adManager.listener.onInterstitialDismissed();
    }

    @Override
    public void onBackPressed() {
        // Back reports a close as the close button does, then the default handling finishes the
        // activity.
        AdEventLogger.reportClose(context, adData);
        super.onBackPressed();
    }
}
