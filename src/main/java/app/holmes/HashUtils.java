/*
 * Returns (i + i2) * i3, since Integer.hashCode of an int is that int; e.g. (2 + 3) * 31 = 155,
 * and overflow wraps.
 */
package app.holmes;

public final class HashUtils {
    public static int combineHash(int i, int i2, int i3) {
        return (Integer.hashCode(i) + i2) * i3;
    }
}
