/*
 * Null-tolerant readers for fields of a SyncPushModel, used by the sync reporting code.
 */
package app.sync4;

import com.alibaba.wukong.idl.sync.models.SyncExtraTypeModel;
import com.alibaba.wukong.idl.sync.models.SyncPushModel;
import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel;

import util.IdParser;

public final class SyncPushUtils {
    public static boolean isHasMore(SyncPushModel syncPushModel) {
        Boolean bool;
        SyncPushPackageModel syncPushPackageModel;
        // True only when every link exists and hasMore is true; any null along the chain gives
        // false.
        return (syncPushModel == null || (syncPushPackageModel = syncPushModel.syncPushPackage) == null || (bool = syncPushPackageModel.hasMore) == null || !bool.booleanValue()) ? false : true;
    }

    public static int getExtraType(SyncPushModel syncPushModel) {
        SyncExtraTypeModel syncExtraTypeModel = syncPushModel != null ? syncPushModel.syncExtraType : null;
        if (syncExtraTypeModel == null) {
            // Returns 0 for a null push or a missing extra-type block, so callers comparing with 2
            // get false.
            return 0;
        }
        return IdParser.toInt(syncExtraTypeModel.type);
    }
}
