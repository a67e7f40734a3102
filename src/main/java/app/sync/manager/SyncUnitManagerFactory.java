/*
 * Builds the SyncUnit channel of one unit of a topic; null for a topic that has none.
 */
package app.sync.manager;

import app.sync.core2.DefaultSyncUnit;
import app.sync.core2.SyncAUnit;
import app.sync.core2.SyncBUnit;
import app.sync.core2.SyncUnit;
import app.sync.core2.UnitFoSyncUnit;

public final class SyncUnitManagerFactory {
    public static SyncUnit create(String topic, String unit) {
        if (topic == null) {
            return null;
        }
        switch (topic) {
            case "sync":
                return new DefaultSyncUnit(unit);
            case "synca":
                return new SyncAUnit(unit);
            case "syncb":
                return new SyncBUnit(unit);
            case "unitFo":
                return new UnitFoSyncUnit(unit);
            default:
                return null;
        }
    }
}
