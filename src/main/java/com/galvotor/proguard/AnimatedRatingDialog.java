/*
 * Shows a rating dialog in which a hand image slides across the rating bar and shrinks, repeating
 * until dismissal, while a yellow bar blinks on a timer. Views, animation set, timer and handler
 * are static, so RatingAnimationListener and stopAnimations reach them without an instance, and
 * only the latest dialog's views are held. initViews wires the listener and starts the animation
 * and the timer; the dismiss listener set in onCreate runs stopAnimations.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvotor.common.tough.R;

import java.util.Timer;
import java.util.TimerTask;

public class AnimatedRatingDialog extends BaseDialog implements DialogInterface.OnDismissListener {

    public static ImageView handImage;
    public static RelativeLayout ratingContent;
    public static LinearLayout yellowBar;
    public static AnimationSet animationSet;
    /**
     * One shared Timer; stopAnimations cancels it and starts a fresh one for the next dialog.
     */
    public static Timer timer = new Timer();

    /**
     * Built without an explicit Looper, so it uses the looper of the thread that initializes the
     * class. Timer threads only send messages, and the visibility changes happen on that looper.
     */
    public static Handler animHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    yellowBar.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    yellowBar.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    public ImageView closeButton;
    public Button encourageButton;
    public RatingBar ratingBar;
    public RatingListener listener;

    public AnimatedRatingDialog(Context context) {
        super(context);
    }

    /**
     * A TimerTask can be scheduled only once, so each dialog instance creates its own pair.
     */
    public TimerTask showTask = new TimerTask() {
        @Override
        public void run() {
            animHandler.sendEmptyMessage(0);
        }
    };

    public TimerTask hideTask = new TimerTask() {

        @Override
        public void run() {
            animHandler.sendEmptyMessage(1);
        }
    };

    /**
     * The timer is replaced because a cancelled Timer rejects new schedules. Nulling animationSet
     * stops RatingAnimationListener from restarting it. Clearing handler messages keeps an already
     * queued show message from making the bar visible again.
     */
    public static void stopAnimations() {
        timer.cancel();
        timer = new Timer();
        handImage.clearAnimation();
        if (animationSet != null) {
            animationSet.cancel();
            animationSet.reset();
            animationSet = null;
        }
        animHandler.removeCallbacksAndMessages(null);
        ratingContent.removeView(yellowBar);
    }

    @Override
    public void initViews() {
        closeButton = findViewById(R.id.close);
        ratingBar = findViewById(R.id.ratingBar);
        TextView tipTextView = findViewById(R.id.textview1);
        encourageButton = findViewById(R.id.encourage_button);
        handImage = findViewById(R.id.hand_image);
        ratingContent = findViewById(R.id.ratingbar_content);
        yellowBar = findViewById(R.id.ratingBar_animation_yellow);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClosed();
                }
            }
        });
        // fromUser is ignored, so programmatic rating changes reach the listener as well.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (listener != null) {
                    listener.onRatingSelected(rating);
                }
            }
        });
        encourageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onRatePressed();
                }
            }
        });
        animationSet = new AnimationSet(false);
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        ratingBar.measure(measureSpec, measureSpec);
        handImage.measure(measureSpec, measureSpec);
        // Example: a 300 px rating bar and a 60 px hand give 300 - 60*4/3 = 220, so the hand
        // starts 220 px to the left of its laid-out position and slides back to it.
        int moveDistance = ratingBar.getMeasuredWidth() - (handImage.getMeasuredWidth() * 4 / 3);
        Animation translateAnimation = new TranslateAnimation(-moveDistance,
                0, 0, 0);
        // Translation runs from 200 to 1000 ms. The scale to 90% about the top center then runs
        // from 1000 to 1600 ms, after which the listener restarts the whole set.
        translateAnimation.setStartOffset(200);
        translateAnimation.setDuration(800);
        translateAnimation.setInterpolator(new AccelerateInterpolator());
        Animation scaleAnimation = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
        scaleAnimation.setDuration(600);
        scaleAnimation.setStartOffset(1000);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(scaleAnimation);
        animationSet.setAnimationListener(new RatingAnimationListener(this));
        handImage.startAnimation(animationSet);
        try {
            // Show fires at 1400 ms and hide at 1800 ms, both every 1650 ms, so the bar is visible
            // 400 ms per cycle (1400–1800, 3050–3450, and so on). An IllegalStateException from a
            // cancelled timer or a reused task is swallowed, and the dialog opens without the
            // blink.
            timer.schedule(showTask, 1400, 1650);
            timer.schedule(hideTask, 1800, 1650);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.grade_dialog_new);
        initViews();
        // Neither outside touches nor the back key cancel it. The close button only reports
        // onClosed to the listener and does not dismiss the dialog here.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setOnDismissListener(this);
    }

    public interface RatingListener {
        void onRatingSelected(float rating);

        void onRatePressed();

        void onClosed();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        stopAnimations();
    }
}
