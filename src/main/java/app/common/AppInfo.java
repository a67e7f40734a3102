/*
 * The app's version name, read from the package manager once and kept for the request headers.
 */
package app.common;

public final class AppInfo {
    public static String versionName;
}
