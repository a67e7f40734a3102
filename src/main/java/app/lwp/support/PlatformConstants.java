/*
 * Holds mutable static protocol settings, starting at version 2 on the Android platform.
 */
package app.lwp.support;

public final class PlatformConstants {
    public static int version = 2;
    public static String appKey = "";
    public static String deviceId = "";
    public static String platform = "Android";
}
