/*
 * A request that carries one minuteId string. decode stores it for index 1 and ignores every other
 * index.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class MinutesDetailByMinuteIdReqModel implements Decodable{
    @FieldIndex(1)
    public String minuteId;

    @Override
    public void decode(int i, Object o) {
        if (1 == i) {
            minuteId = (String) o;
        }
    }
}
