// Stand-in for the OPPO OAID helper's shared state (outside code): whether the check ran and its result.
package oppo;

public final class OppoState {
    public static volatile boolean initialized;
    public static volatile boolean supported;
}
