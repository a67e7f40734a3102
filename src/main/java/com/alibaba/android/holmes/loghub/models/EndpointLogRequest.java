/*
 * Request body for an endpoint log upload: a target URL and a context map of arbitrary values.
 */
package com.alibaba.android.holmes.loghub.models;

import java.util.Map;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class EndpointLogRequest implements Decodable {

    @FieldIndex(1)
    public String url;

    @FieldIndex(2)
    public Map<String, Object> context;

    @Override
    public void decode(int i, Object o) {
        switch (i) {
            case 1:
                url = (String) o;
                break;
            case 2:
                context = (Map<String, Object>) o;
                break;
        }
    }
}
