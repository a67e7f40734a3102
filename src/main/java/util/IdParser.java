/*
 * Reads the optional numbers of sync models, a missing one as 0, and numeric time text.
 */
package util;

public class IdParser {
    public static int value;

    public static long parse(Long value) {
        return value == null ? 0L : value;
    }

    public static int parse(Integer value) {
        return value == null ? 0 : value;
    }

    public static int toInt(Integer value) {
        return parse(value);
    }

    public static int parseId(Integer value) {
        return parse(value);
    }

    public static long parseId(String text) {
        return parseTime(text);
    }

    public static long parseTime(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return 0L;
        }
    }
}
