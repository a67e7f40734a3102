/*
 * Holds the appKey, token and url returned for a realtime ASR request, each assigned by decode
 * from indexes 1 to 3.
 */
package com.obtaren.qwnote.quabezo.melvador.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class RequestTingwuRealtimeAsrResultModel implements Decodable {
    @FieldIndex(1)
    public String appKey;
    @FieldIndex(2)
    public String token;
    @FieldIndex(3)
    public String url;

    @Override
    public void decode(int fieldIndex, Object value) {
        // Other indexes leave all three fields unchanged.
        switch (fieldIndex) {
            case 1: appKey = (String) value; break;
            case 2: token = (String) value; break;
            case 3: url = (String) value; break;
        }
    }
}
