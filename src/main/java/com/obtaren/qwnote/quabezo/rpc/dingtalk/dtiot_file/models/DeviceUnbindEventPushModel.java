/*
 * Carries the device id of an unbind event push. decode keeps only index 1, cast to Long, and
 * ignores every other index.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class DeviceUnbindEventPushModel implements Decodable {
    @FieldIndex(1)
    public Long deviceId;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                this.deviceId = (Long)value;
                break;
            default:
                break;
        }
    }
}
