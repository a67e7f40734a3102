package com.selrovel.protocol.schedule.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * Holds a dispatcher payload with an expiry time, a body string and a sign string, filled by index
 * through decode.
 */
public final class DispatcherModule implements Decodable {
    @FieldIndex(1)
    public Long expireTime;
    @FieldIndex(2)
    public String body;
    @FieldIndex(3)
    public String sign;

    /**
     * Indices 1 to 3 cast to Long or String; other indices are ignored.
     */
    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                expireTime = (Long) value;
                break;
            case 2:
                body = (String) value;
                break;
            case 3:
                sign = (String) value;
                break;
        }
    }

}
