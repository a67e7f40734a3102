/*
 * Owns a HashMap and empties it on reset while holding the map's own monitor, so other users must
 * lock the map too.
 */
package reset;

import java.util.HashMap;

public final class MapReset implements Resettable {
    public final HashMap map;

    public MapReset() {
        new Object() {};
        map = new HashMap();
    }

    @Override // reset.Resettable
    public final void reset() {
        synchronized (this.map) {
            this.map.clear();
        }
    }
}
