/*
 * Reply to an endpoint log upload, carrying a success flag and a status code.
 */
package com.alibaba.android.holmes.loghub.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

public class EndpointLogResponse implements Decodable {

    @FieldIndex(1)
    public Boolean success;

    @FieldIndex(2)
    public Integer statusCode;

    @Override
    public void decode(int i, Object o) {
        switch (i) {
            case 1:
                success = (Boolean) o;
                break;
            case 2:
                statusCode = (Integer) o;
                break;
        }
    }
}
