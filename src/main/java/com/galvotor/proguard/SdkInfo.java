/*
 * Holds the SDK version string, sent as the sdk request parameter.
 */
package com.galvotor.proguard;

public class SdkInfo {
    public static String version = "1.0.0";
}
