package com.galvotor;

import android.app.Activity;

/**
 * The splash ad shown on return from the background.
 */
public class SplashActivity extends Activity {
}
