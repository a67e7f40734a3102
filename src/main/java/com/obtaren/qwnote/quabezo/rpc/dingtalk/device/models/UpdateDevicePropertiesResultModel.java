/*
 * Result of updateDeviceProperties; with no fields, its decode discards every index and value.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models;

import app.codec.Decodable;

public final class UpdateDevicePropertiesResultModel implements Decodable{

    @Override
    public void decode(int index, Object value) {

    }
}
