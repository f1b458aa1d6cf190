/*
 * Global static switches for logging, reporting and the environment name.
 */
package com.galvotor.proguard;

public class AppConfig
{
    public static boolean enableLog = true;
    public static boolean enableReport = true;
    public static String environment = "prod";
}
