/*
 * Formats an exception for a monitoring tag: its class name and message.
 */
package app.dnsutil;

public final class ExceptionFormatter {
    public static String format(Throwable error) {
        return error.getClass().getName() + ": " + error.getMessage();
    }
}
