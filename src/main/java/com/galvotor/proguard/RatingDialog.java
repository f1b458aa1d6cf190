/*
 * Non-cancelable dialog built from the grade_dialog layout, with a close button, a rating bar and
 * an encourage button. Its first rating change swaps the title text, hides the hint and reveals
 * the encourage button. Close, rating and button presses are forwarded to a listener assigned
 * directly to the public field, which may be null.
 */
package com.galvotor.proguard;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galvotor.common.tough.R;

public class RatingDialog extends Dialog {

    public ImageView closeButton;
    public RatingBar ratingBar;
    public TextView titleView;
    public TextView hintView;
    public Button encourageButton;

    /**
     * Assigned directly by callers; each handler checks it for null, so events before assignment
     * are dropped.
     */
    public RatingListener listener;

    public interface RatingListener {
        void onRatingSelected(float rating);

        void onRatePressed();

        void onClosed();
    }

    public RatingDialog(Context context) {
        super(context, R.style.Dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grade_dialog);
        // Must follow setContentView, since findViewById returns null before the layout is set.
        initViews();
        setCanceledOnTouchOutside(false);
        // Back and outside taps cannot dismiss the dialog, and the close button only calls
        // onClosed, so dismissal depends on the listener.
        setCancelable(false);
    }

    public void initViews() {
        closeButton = this.findViewById(R.id.close);
        ratingBar = this.findViewById(R.id.ratingBar);
        titleView = this.findViewById(R.id.textview1);
        hintView = this.findViewById(R.id.textview2);
        encourageButton = this.findViewById(R.id.encourage_button);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClosed();
                }
            }
        });

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Runs on every change, programmatic ones too, because fromUser is not checked.
                titleView.setText(R.string.apprater_textview1_after);
                hintView.setVisibility(View.INVISIBLE);
                encourageButton.setVisibility(View.VISIBLE);
                if (listener != null) {
                    listener.onRatingSelected(rating);
                }
            }

        });

        encourageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRatePressed();
                }
            }
        });
    }
}
