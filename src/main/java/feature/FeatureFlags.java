/*
 * Reads feature switch flags: a decimal number whose bits are the switches. Missing or malformed
 * flags give 0 (every switch off).
 */
package feature;

public final class FeatureFlags {
    public static int parse(String rawFlags) {
        if (rawFlags == null) {
            return 0;
        }
        try {
            return Integer.parseInt(rawFlags.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
