/*
 * Small string concatenation helpers. Several return the StringBuilder so calls can be chained.
 */
package com.galvotor.proguard;

public class StringUtils {

    public static String concat(String a, String b) {
        return a + b;
    }

    /**
     * Appends to the caller's builder and returns its whole content, not just the two new parts.
     */
    public static String appendPair(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    public static StringBuilder newBuilder(String initial) {
        return new StringBuilder().append(initial);
    }

    public static StringBuilder concatFive(String a, String b, String c, String d, String e) {
        return new StringBuilder().append(a).append(b).append(c).append(d).append(e);
    }

    public static StringBuilder appendFour(StringBuilder sb, String a, String b, String c, String d) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        sb.append(d);
        return sb;
    }

    public static void formatPair(String a, int b) {
        String result = a + b;
    }

    public static void sendFormatted(String a, int b, SettingsStore target, int ack) {
        // The preference key is a with b appended, so "slot" and 3 give "slot3", stored with the
        // value ack.
        target.putIntPref(a + b, ack);
    }

    public static void concatDiscard(String a, String b) {
        String unused = a + b;
    }
}
