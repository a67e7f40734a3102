/*
 * Decoded top-level sync push combining the data package, an extra type and an extension block at
 * indices 1, 2 and 3. decode stores each already-decoded object by cast and ignores other indices.
 */
package com.alibaba.wukong.idl.sync.models;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class SyncPushModel implements Decodable {

    @FieldIndex(1)
    public SyncPushPackageModel syncPushPackage;

    @FieldIndex(2)
    public SyncExtraTypeModel syncExtraType;

    @FieldIndex(3)
    public SyncExtensionModel syncExtension;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                syncPushPackage = (SyncPushPackageModel) value;
                break;
            case 2:
                syncExtraType = (SyncExtraTypeModel) value;
                break;
            case 3:
                syncExtension = (SyncExtensionModel) value;
                break;
            default:
                break;
        }
    }
}
