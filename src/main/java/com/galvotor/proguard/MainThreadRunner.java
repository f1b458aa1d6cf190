/*
 * Runs an action at once when called on the main looper's thread, and otherwise posts it to a
 * shared main-thread handler.
 */
package com.galvotor.proguard;

import android.os.Handler;
import android.os.Looper;

public class MainThreadRunner {

	public static Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void runOnUiThread(Runnable action) {
		Looper looper = Looper.myLooper();
		// Looper.myLooper() is null on a thread without a looper, so equals yields false and such
		// callers post.
		if (Looper.getMainLooper().equals(looper)) {
			action.run();
		} else {
			mainHandler.post(action);
		}
	}
}
