/*
 * The kinds under which the app monitor's upload handlers are kept.
 */
package monitor.stat;

public final class SyncInitializer {
    public static final String STAT = "stat";
}
