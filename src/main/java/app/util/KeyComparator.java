/*
 * Orders map keys as strings, a null key first, so that key/value pairs serialize in one order.
 */
package app.util;

import java.util.Comparator;

public final class KeyComparator implements Comparator<String> {
    @Override
    public int compare(String first, String second) {
        if (first == null || second == null) {
            return first == null ? (second == null ? 0 : -1) : 1;
        }
        return first.compareTo(second);
    }
}
