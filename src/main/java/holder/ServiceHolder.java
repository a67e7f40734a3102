/*
 * Holds a lazily shared instance slot and a per-instance guard object that has no members.
 */
package holder;

public final class ServiceHolder {
    public final HolderGuard guard = new HolderGuard();
    public static volatile ServiceHolder instance;

    public static final class HolderGuard {
    }
}
