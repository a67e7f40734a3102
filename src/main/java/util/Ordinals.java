/*
 * The 0-based ordinal of an enum kept as an int 1..n.
 */
package util;

public final class Ordinals {
    public static int of(int value) {
        return IndexShuffler.ordinal(value);
    }
}
