/*
 * A header map whose put strips whitespace and '*' characters from values; null values stay null.
 */
package app.seltemex.guard;

import java.util.HashMap;

/**
 * 去除值中空白字符的头部 Map
 */
public final class SanitizedHeaderMap extends HashMap<String, String> {
    public SanitizedHeaderMap() {
        super(10);
    }

    @Override
    public String put(String key, String value) {
        return super.put(key, value != null ? value.replaceAll("[\\s*\t\n\r]", "") : value);
    }
}
