/*
 * Debug switches read once from system properties and cached: whether sync misuse errors are
 * ignored (debug.dd.ignore).
 */
package debug;

public final class DebugConfig {
    public static volatile Boolean ignoreErrors;
}
