/*
 * Result of unbindV3 with no fields; decode ignores all input.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models;

import app.codec.Decodable;

public final class DeviceUnBindResultModel implements Decodable{
    @Override
    public void decode(int index, Object value) {

    }
}
