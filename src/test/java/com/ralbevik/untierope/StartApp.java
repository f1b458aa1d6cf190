/*
 * Runs the app under Robolectric as a scripted session. LaunchActivity starts the screen it names,
 * and each step from the steps system property then clicks a dialog button, a link in the terms
 * text, or a view, presses back, or calls a UnityRequest method. After every step it idles the
 * looper and follows any screen the step opened, or returns to the main screen when that screen
 * finishes. It then prints what happened and saves screenshots. Every app screen is driven by its
 * ActivityController, so the lifecycle calls follow the order a device would use.
 */
package com.ralbevik.untierope;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.fun.ad.sdk.R;
import com.ralbevik.untierope.activity.LaunchActivity;
import com.ralbevik.untierope.api.UnityRequest;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The start command: runs the app on Robolectric as a device and the game would. Steps come from
 * -Dsteps="agree openGame setSP:coins,5 getSP:coins,0": the taps agree, cancel, terms, privacy, back
 * and tap:idName, or a UnityRequest method with its argument after a colon. Screens go to
 * target/start-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        // LaunchActivity hands off by starting the next screen. That intent is read, and its class
        // is built with the same intent so the main screen gets its extras.
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent next = shadowOf(launch.get()).getNextStartedActivity();
        ActivityController<? extends Activity> mainController = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup();
        Activity main = mainController.get();
        // 2500 ms of looper time lets delayed start work run before the first screenshot.
        idle(2500);
        Activity screen = main;
        ActivityController<? extends Activity> screenController = mainController;
        int shot = 0;
        snap(screen, shot++);
        String steps = System.getProperty("steps", "");
        // Splitting an empty property on whitespace gives one empty string, which the check below
        // skips. A step such as setSP:coins,5 has no spaces, so it stays one step.
        for (String step : steps.trim().split("\\s+")) {
            if (step.isEmpty()) {
                continue;
            }
            System.out.println("> " + step);
            // The message count and the latest dialog are taken before the step. The printout can
            // then show how many UnityPlayer messages this step sent, and the button steps act on
            // the dialog shown at that point.
            int before = UnityPlayer.messages.size();
            Dialog dialog = ShadowDialog.getLatestDialog();
            switch (step) {
                case "agree":
                    dialog.findViewById(R.id.admit_button).performClick();
                    break;
                case "cancel":
                    dialog.findViewById(R.id.cancel_button).performClick();
                    break;
                case "terms":
                case "privacy":
                    TextView declaration = dialog.findViewById(R.id.declaration);
                    Spanned text = (Spanned) declaration.getText();
                    // The first clickable span in the declaration is taken as the terms link and
                    // the second as the privacy link.
                    text.getSpans(0, text.length(), ClickableSpan.class)[step.equals("terms") ? 0 : 1].onClick(declaration);
                    break;
                case "back":
                    screen.onBackPressed();
                    break;
                default:
                    if (step.startsWith("tap:")) {
                        tap(screen, dialog, step.substring(4));
                    } else {
                        call(step);
                    }
            }
            idle(2500);
            // A screen the step opened comes in front of the one shown, which pauses and stops; an
            // outside one (a link) is named by its data, or else by its action.
            Intent opened = shadowOf(screen).getNextStartedActivity();
            // The screen's own started activities are checked first, then the application's,
            // because starts can go through either context.
            if (opened == null) {
                opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            // The new screen is set up before the one below is stopped, and after that one is
            // paused.
            if (opened != null && opened.getComponent() != null
                    && opened.getComponent().getPackageName().equals(screen.getPackageName())) {
                ActivityController<? extends Activity> below = screenController.pause();
                screenController = Robolectric.buildActivity(
                        (Class<? extends Activity>) Class.forName(opened.getComponent().getClassName()), opened).setup();
                screen = screenController.get();
                below.stop();
                idle(2500);
                System.out.println("  opened screen " + screen.getClass().getSimpleName());
            } else if (opened != null) {
                System.out.println("  opened " + (opened.getData() != null ? opened.getDataString() : opened.getAction()));
            }
            // When an opened screen finishes, the game comes back to the front, as on a device.
            if (screen.isFinishing() && screen != main) {
                screenController.pause();
                // restart and resume bring the game back before the finished screen is stopped and
                // destroyed.
                mainController.restart().resume();
                screenController.stop().destroy();
                screenController = mainController;
                screen = main;
            }
            System.out.println("  finishing=" + main.isFinishing() + ", messages sent=" + (UnityPlayer.messages.size() - before));
            snap(screen, shot++);
        }
    }

    /** Taps the view with this id name in the open dialog, or else in the screen. */
    private static void tap(Activity screen, Dialog dialog, String idName) {
        // getIdentifier looks the name up among this package's id resources.
        int id = screen.getResources().getIdentifier(idName, "id", screen.getPackageName());
        // A showing dialog is searched first, because its views are not in the screen's view
        // hierarchy.
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (view == null) {
            view = screen.findViewById(id);
        }
        view.performClick();
    }

    /**
     * Without a colon, the step calls a UnityRequest method that takes no arguments. With one, the
     * text after the first colon is the single String argument, so setSP:coins,5 calls setSP with
     * "coins,5". The methods are static, hence invoke with null.
     */
    private static void call(String step) throws Exception {
        int colon = step.indexOf(':');
        String name = colon < 0 ? step : step.substring(0, colon);
        Object result;
        if (colon < 0) {
            result = UnityRequest.class.getMethod(name).invoke(null);
        } else {
            Method method = UnityRequest.class.getMethod(name, String.class);
            result = method.invoke(null, step.substring(colon + 1));
        }
        System.out.println("  " + name + " returned " + result);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Saves the screen as start-N-screen.png and, when a dialog is showing, also
     * start-N-dialog.png with the same N.
     */
    private static void snap(Activity activity, int index) throws Exception {
        write(activity.getWindow().getDecorView(), "target/start-" + index + "-screen.png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            write(dialog.getWindow().getDecorView(), "target/start-" + index + "-dialog.png");
        }
    }

    private static void write(View view, String path) throws Exception {
        // A view that has not been laid out reports a size of 0, so 480 by 800 is used instead.
        int w = view.getWidth() > 0 ? view.getWidth() : 480;
        int h = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist. try-with-resources
        // closes the file even when compress fails.
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  wrote " + path);
    }
}
