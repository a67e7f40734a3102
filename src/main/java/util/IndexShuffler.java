/*
 * Helpers for enums kept as ints 1..n, where 0 stands for none: values lists them and ordinal
 * gives the 0-based ordinal that switches and level checks compare.
 */
package util;

public final class IndexShuffler {
    public static int[] values(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }

    public static int ordinal(int value) {
        if (value == 0) {
            throw new NullPointerException("no enum value");
        }
        return value - 1;
    }
}
