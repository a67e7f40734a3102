/*
 * Owns a HashMap and clears it on reset under the map's monitor; any other access should
 * synchronize on the same map.
 */
package reset;

import java.util.HashMap;

public final class MapResetAlt implements Resettable {
    public final HashMap map = new HashMap();

    public MapResetAlt() {
        new Object() {};
    }

    @Override // reset.Resettable
    public final void reset() {
        synchronized (this.map) {
            this.map.clear();
        }
    }
}
