/*
 * Result of sending a task command, with no fields: decode accepts every index and discards every
 * value.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models;

import app.codec.Decodable;

public final class SendDeviceTaskCommandResultModel implements Decodable {
    @Override
    public void decode(int index, Object value) {
        switch (index) {
            default:
                break;
        }
    }
}
