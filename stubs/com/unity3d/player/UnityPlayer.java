// Stand-in for the Unity engine's player: a plain view in place of the game, and a message log in
// place of the game objects that UnitySendMessage reaches.
package com.unity3d.player;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    /** Every message sent to the game, as {object, method, argument}, oldest first. */
    public static final List<String[]> messages = new ArrayList<>();

    private final View view;

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
        view = new View(activity);
        view.setBackgroundColor(0xFF2E7D32);
    }

    public View getView() {
        return view;
    }

    /**
     * Only records and prints, unlike Unity, which calls the method on the named game object.
     */
    public static void UnitySendMessage(String object, String method, String arg) {
        synchronized (messages) {
            messages.add(new String[]{object, method, arg});
        }
        System.out.println("UnitySendMessage " + object + "." + method + "(" + arg + ")");
    }
}
