package download.io;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The app's own user token, made once and kept, and the slot settings the config server sends.
 */
public class TokenStore {
    private static final String PREFS = "token_store";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two first calls can't each make and store a different token. After the
     * first call, every call returns the stored one.
     */
    public static synchronized String getTK(Context context) {
        String tk = prefs(context).getString("tk", null);
        if (tk == null) {
            // A 32-character hex string: a random UUID's 36 characters without its four hyphens.
            tk = UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString("tk", tk).apply();
        }
        return tk;
    }

    /**
     * Each slot id has its own key, e.g. sid 1001 is stored under "slot_1001". A later save for
     * the same sid replaces it.
     */
    public static void saveSlotInfo(Context context, int sid, String slotJson) {
        prefs(context).edit().putString("slot_" + sid, slotJson).apply();
    }
}
