/*
 * Keeps the units known per topic (store) and one SyncUnit channel per topic and unit (managers).
 * Callers lock the registry around lookups and creation.
 */
package app.sync.manager;

import com.alibaba.wukong.idl.sync.models.SyncChannelListModel;
import com.alibaba.wukong.idl.sync.models.SyncTopicModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.sync.base.SyncCursor;
import app.sync.core2.SyncUnit;

public final class SyncManagerRegistry {
    /**
     * Holder idiom: the single registry is built when this nested class is first loaded.
     */
    public static final class SyncTopicStoreHolder {
        public static final SyncManagerRegistry instance = new SyncManagerRegistry();
    }

    /**
     * Maps a topic to a map from unit name to channel; in this file, entries are added only under
     * the registry lock in updateSyncInfo.
     */
    public final ConcurrentHashMap<String, Map<String, SyncUnit>> managers = new ConcurrentHashMap<>();
    /**
     * Null until init runs; updateSyncInfo calls init first, so addUnit never sees it null there.
     */
    public UnitStore store;

    public static final class UnitStore {
        /**
         * Plain HashMap and HashSet with no locking of their own; this relies on callers holding
         * the registry's lock.
         */
        private final HashMap<String, Set<String>> units = new HashMap<>();

        public boolean hasUnit(String topic, String unit) {
            Set<String> set = units.get(topic);
            return set != null && set.contains(unit);
        }

        public void addUnit(String topic, String unit) {
            Set<String> set = units.get(topic);
            if (set == null) {
                // The first unit of a topic creates that topic's set, and adding a duplicate unit
                // leaves the set unchanged.
                units.put(topic, set = new HashSet<>());
            }
            set.add(unit);
        }
    }

    public synchronized void init() {
        if (store == null) {
            store = new UnitStore();
        }
    }

    /**
     * Sets the cursor of each unit channel named in the topics' channel lists, creating the
     * channels that are not known yet.
     */
    public synchronized void updateSyncInfo(Map<String, SyncChannelListModel> unitTopics) {
        // A null map returns at once, before init, so the store may stay null.
        if (unitTopics == null) {
            return;
        }
        init();
        for (Map.Entry<String, SyncChannelListModel> entry : unitTopics.entrySet()) {
            String topic = entry.getKey();
            // Skips entries that have a null topic, a null list, or null channels, and keeps
            // processing the other topics.
            if (topic == null || entry.getValue() == null || entry.getValue().syncChannels == null) {
                continue;
            }
            for (SyncTopicModel model : entry.getValue().syncChannels) {
                if (model == null || model.unit == null) {
                    continue;
                }
                Map<String, SyncUnit> units = managers.get(topic);
                if (units == null) {
                    managers.put(topic, units = new ConcurrentHashMap<>());
                }
                SyncUnit channel = units.get(model.unit);
                // Creates a channel only when none is known; a topic the factory does not handle
                // (for example "other") gives null, so nothing is stored and the cursor step is
                // skipped.
                if (channel == null && (channel = SyncUnitManagerFactory.create(topic, model.unit)) != null) {
                    store.addUnit(topic, model.unit);
                    units.put(model.unit, channel);
                }
                if (channel != null) {
                    // New and existing channels alike get this model's cursor through setCursor,
                    // with no seq check here; for example, a second update for "sync"/"u1" reuses
                    // the channel and replaces its cursor.
                    channel.setCursor(SyncCursor.fromInfoModel(SyncTopicModel.toInfoModel(model, topic)));
                }
            }
        }
    }
}
