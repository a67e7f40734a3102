/*
 * Names the int states the LWP connections keep (1 failed, 2 idle, 3 connecting, 4 connected,
 * 5 closed, 6 authed) for their log lines.
 */
package app.headers;

public final class StatusCodes {
    public static String nameOf(int state) {
        switch (state) {
            case 1:
                return "failed";
            case 2:
                return "idle";
            case 3:
                return "connecting";
            case 4:
                return "connected";
            case 5:
                return "closed";
            case 6:
                return "authed";
            default:
                return String.valueOf(state);
        }
    }
}
