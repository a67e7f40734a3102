/*
 * Decoded log collection command: a business type plus a map of string conditions.
 */
package com.alibaba.android.holmes.loghub.models;

import java.util.Map;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class EndpointLogCollectCmdModel implements Decodable {

    @FieldIndex(1)
    public String bizType;

    @FieldIndex(2)
    public Map<String, String> conditions;

    @Override
    public void decode(int i, Object o) {
        switch (i) {
            case 1:
                bizType = (String) o;
                break;
            case 2:
                conditions = (Map<String, String>) o;
                break;
        }
    }
}
