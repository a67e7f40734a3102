/*
 * Empty reply: decode ignores every index, so no field is kept.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device_connection.models;

import app.codec.Decodable;

public final class UpdateDeviceConnectionResultModel implements Decodable {

    @Override
    public void decode(int idx, Object value) {
    }
}
