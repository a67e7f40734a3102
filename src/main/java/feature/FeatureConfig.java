/*
 * Holds the feature switch flags as configured, in their raw text form; FeatureFlags.parse turns
 * them into bits. No flag is set until a configuration writes rawFlags.
 */
package feature;

public final class FeatureConfig {
    public static volatile FeatureConfig instance;

    public volatile String rawFlags;
}
