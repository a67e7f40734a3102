/*
 * Adds the long's hash to a running hash, then multiplies by prime.
 */
package app.holmes2;

public final class HashUtil {
  public static int combineHash(long value, int hash, int prime) {
    return (hash + Long.hashCode(value)) * prime;
  }
}
