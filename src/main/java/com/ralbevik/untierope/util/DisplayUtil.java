/*
 * Converts dp to pixels by delegating to MainActivity.dpToPx, so both give the same result.
 */
package com.ralbevik.untierope.util;

import android.content.Context;

import com.ralbevik.untierope.activity.MainActivity;

public class DisplayUtil {

    public static int dpToPx(Context context, int dpValue) {
        return MainActivity.dpToPx(context, dpValue);
    }
}
