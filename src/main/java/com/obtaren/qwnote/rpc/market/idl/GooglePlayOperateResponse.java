/*
 * Reply to a payment notification: a success flag and an order id, filled by decode from indexes 1
 * and 2.
 */
package com.obtaren.qwnote.rpc.market.idl;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class GooglePlayOperateResponse implements Decodable {

    /**
     * success
     */
    @FieldIndex(1)
    public Boolean success;

    /**
     * orderId
     */
    @FieldIndex(2)
    public String orderId;
    @Override
    public void decode(int fieldIndex, Object v) {
        switch (fieldIndex) {
            case 1:
                // A missing flag leaves success null, which is not the same as false.
                success = (Boolean)v;
                break;
            case 2:
                orderId = (String)v;
                break;
        }
    }
}
