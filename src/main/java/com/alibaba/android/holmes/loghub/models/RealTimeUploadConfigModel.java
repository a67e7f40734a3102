/*
 * Real-time upload settings: string conditions at index 1 and a business type at index 2.
 */
package com.alibaba.android.holmes.loghub.models;

import java.util.Map;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class RealTimeUploadConfigModel implements Decodable {

    @FieldIndex(1)
    public Map<String, String> conditions;

    @FieldIndex(2)
    public String bizType;

    @Override
    public void decode(int i, Object o) {
        switch (i) {
            case 1:
                conditions = (Map<String, String>) o;
                break;
            case 2:
                bizType = (String) o;
                break;
        }
    }
}
