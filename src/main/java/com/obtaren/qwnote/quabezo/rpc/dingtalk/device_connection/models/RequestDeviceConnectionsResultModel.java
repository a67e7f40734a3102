/*
 * Reply to requestDeviceConnections, with enableConnect at index 1 and reason at index 2.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device_connection.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class RequestDeviceConnectionsResultModel implements Decodable {

    @FieldIndex(1)
    public Boolean enableConnect;

    @FieldIndex(2)
    public String reason;

    @Override
    public void decode(int idx, Object value) {
        switch (idx) {
            case 1:
                // Stays null when the reply omits index 1, so callers must null-check before
                // unboxing.
                enableConnect = (Boolean)value;
                break;
            case 2:
                reason = (String)value;
                break;
            default:
                break;
        }
    }
}
