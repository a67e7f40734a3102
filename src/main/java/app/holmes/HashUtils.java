/*
 * Returns (value + hash) * multiplier, since Integer.hashCode of an int is that int; e.g. (2 + 3) * 31 = 155,
 * and overflow wraps.
 */
package app.holmes;

public final class HashUtils {
    public static int combineHash(int value, int hash, int multiplier) {
        return (Integer.hashCode(value) + hash) * multiplier;
    }
}
