package com.grade;

import android.app.Activity;
import android.content.Context;

/**
 * The rating prompt.
 */
public class Grade {

    public static void init(Context context) {
    }

    public static void setFirstShowTime(long time) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public static void showRatingDialogUntilPermit(Activity activity) {
        throw new UnsupportedOperationException("not joined yet");
    }
}
