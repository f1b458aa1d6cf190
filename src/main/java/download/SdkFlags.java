/*
 * A single switch, volatile so each thread sees the value set last.
 */
package download;

public class SdkFlags {
    public static volatile boolean enabled;

    public static void setEnabled(boolean value) {
        enabled = value;
    }
}
