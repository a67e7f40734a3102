/*
 * Adds a string's hash code to a running hash and multiplies the sum; int overflow wraps silently,
 * and a null input throws.
 */
package app.account.util;

public final class HashCombiner {

    public static int combineHash(String input, int hash, int multiplier) {
        return (input.hashCode() + hash) * multiplier;
    }
}
