/*
 * Names the sync topic of each push type whose pushes may name a unit.
 */
package app.sync.manager;

import com.alibaba.wukong.sync.SyncType;

import java.util.Arrays;
import java.util.List;

public final class SyncTopicMapper {
    public static final List<String> unitTopics = Arrays.asList("sync", "synca", "syncb", "unitFo");

    public static String toTopic(SyncType syncType) {
        switch (syncType) {
            case SYNC:
                return "sync";
            case SYNC_A:
                return "synca";
            case SYNC_B:
                return "syncb";
            case SYNC_UNIT_FO:
                return "unitFo";
            default:
                return null;
        }
    }
}
