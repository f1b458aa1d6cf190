/*
 * Process-wide flags for debug and verbose logging, and the environment name, which is "prod"
 * unless changed.
 */
package app.download;

public class DownloadConfig {
    public static boolean debugMode;
    public static boolean verboseLog;
    public static String environment = "prod";
}
