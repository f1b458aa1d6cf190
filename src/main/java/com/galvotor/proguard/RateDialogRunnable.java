/*
 * Shows the app rating dialog, using AnimatedRatingDialog when Grade.dialogStyle is 1 and
 * RatingDialog otherwise, and reports the show. In both dialogs, a five-star pick or a rate press
 * at or above Grade.lowRatingLimit opens the store through Grade.rateApp, saves dontshowagain and
 * the show count through a non-null editor, and dismisses. A rate press below the limit closes the
 * dialog and opens FeedbackDialog, and closing or cancelling goes through Grade.closeDialog.
 * Grade's static rating and lastAction carry the user's choice from the callbacks into the
 * reports.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.grade.Grade;

public final class RateDialogRunnable implements Runnable {
    public final Context context;
    public final SharedPreferences.Editor editor;

    public RateDialogRunnable(Context context, SharedPreferences.Editor editor) {
        this.context = context;
        this.editor = editor;
    }

    @Override
    public void run() {
        SharedPreferences sp = this.context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // showCount is the value kept under show_count in the apprater preferences plus one, so 2
        // stored gives 3. Listeners write it back only through the supplied editor.
        int storedCount = sp.getInt("show_count", 0);
        int showCount = storedCount + 1;

        if (Grade.dialogStyle == 1) {
            AnimatedRatingDialog dialog = new AnimatedRatingDialog(this.context);
            dialog.listener = new AnimatedRatingDialog.RatingListener() {
                public void onRatingSelected(float rating) {
                    // The rating is kept even below five, so that a later rate press can compare
                    // it with lowRatingLimit.
                    Grade.rating = rating;
                    // Only the animated dialog stops its animations when a star is picked.
                    AnimatedRatingDialog.stopAnimations();
                    // An exact 5.0 acts at once, as a rate press would; lower picks only record
                    // the rating.
                    if (rating == 5.0F) {
                        Grade.rateApp(context);
                        // With a null editor the store still opens and the dialog closes, but
                        // nothing is saved.
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.putInt("show_count", showCount);
                            Grade.saveEditor(editor);
                        }

                        dialog.dismiss();
                        EventReporter.reportRatingStars(context, showCount, Grade.lastAction,
                                Grade.rating);
                    }

                }

                public void onRatePressed() {
                    Grade.lastAction = 1;
                    // Below the limit the user gets feedback instead of the store: with
                    // lowRatingLimit 4, a rating of 3 opens FeedbackDialog with that 3.
                    if (Grade.rating < Grade.lowRatingLimit) {
                        float rating = Grade.rating;
                        Grade.closeDialog(context, editor,
                                dialog, showCount);
                        (new FeedbackDialog(context, rating)).show();
                        EventReporter.reportRaterFeedback(context, "rr_show");
                    } else {
                        Grade.rateApp(context);
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.putInt("show_count", showCount);
                            Grade.saveEditor(editor);
                        }

                        dialog.dismiss();
                        EventReporter.reportRatingStars(context, showCount, Grade.lastAction,
                                Grade.rating);
                    }

                }

                // Of the two dialogs, only the animated one also reports a close event here.
                public void onClosed() {
                    Grade.lastAction = 0;
                    Grade.closeDialog(context,
                            editor, dialog, showCount);
                    EventReporter.reportRating(context, "close");
                }
            };
            // Cancelling counts as a close, with lastAction 0, but reports no close event.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    Grade.lastAction = 0;
                    Grade.closeDialog(context,
                            editor, dialog, showCount);
                }
            });
            dialog.show();
        } else {
            // The plain dialog applies the same rules, without the animation stop and without the
            // close report.
            RatingDialog dialog = new RatingDialog(this.context);
            dialog.listener = new RatingDialog.RatingListener() {
                @Override
                public void onRatingSelected(float rating) {
                    Grade.rating = rating;
                    if (rating == 5.0F) {
                        Grade.rateApp(context);
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.putInt("show_count", showCount);
                            Grade.saveEditor(editor);
                        }

                        dialog.dismiss();
                        EventReporter.reportRatingStars(context, showCount, Grade.lastAction,
                                Grade.rating);
                    }
                }

                @Override
                public void onRatePressed() {
                    Grade.lastAction = 1;
                    if (Grade.rating < Grade.lowRatingLimit) {
                        float rating = Grade.rating;
                        Grade.closeDialog(context, editor,
                                dialog, showCount);
                        (new FeedbackDialog(context, rating)).show();
                        EventReporter.reportRaterFeedback(context, "rr_show");
                    } else {
                        Grade.rateApp(context);
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.putInt("show_count", showCount);
                            Grade.saveEditor(editor);
                        }

                        dialog.dismiss();
                        EventReporter.reportRatingStars(context, showCount, Grade.lastAction,
                                Grade.rating);
                    }

                }

                @Override
                public void onClosed() {
                    Grade.lastAction = 0;
                    Grade.closeDialog(context, editor,
                            dialog, showCount);
                }
            };
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    Grade.lastAction = 0;
                    Grade.closeDialog(context, editor,
                            dialog, showCount);
                }
            });
            dialog.show();
        }

        // Reported once per run, after whichever dialog was shown.
        EventReporter.reportRating(this.context, "show");
    }
}
