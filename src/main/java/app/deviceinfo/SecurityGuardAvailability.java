/*
 * Finds out once, when the class loads, whether the named security class can be loaded, and keeps
 * the answer as a constant.
 */
package app.deviceinfo;

public final class SecurityGuardAvailability {
    public static final boolean securityGuardAvailable = detect();

    private static boolean detect() {
        try {
            // Any failure to load the class, not only ClassNotFoundException, counts as
            // unavailable.
            Class.forName("com.taobao.wireless.security.sdk.SecurityGuardManager");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
