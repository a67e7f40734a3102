/*
 * Text checks of the analytics code: INVALID_CHAR_PATTERN matches the whitespace and line breaks
 * taken out of an upload header line.
 */
package app.util;

import java.util.regex.Pattern;

public final class PatternHolder {
    public static final Pattern INVALID_CHAR_PATTERN = Pattern.compile("\\s*|\t|\r|\n");

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
