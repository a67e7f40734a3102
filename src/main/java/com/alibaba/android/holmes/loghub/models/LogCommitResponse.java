/*
 * Reply to a log commit: a success flag and a map from string keys to integer sizes.
 */
package com.alibaba.android.holmes.loghub.models;

import java.util.Map;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class LogCommitResponse implements Decodable {

    @FieldIndex(1)
    public Boolean success;

    @FieldIndex(2)
    public Map<String, Integer> resultSizeMap;

    @Override
    public void decode(int i, Object o) {
        switch (i) {
            case 1:
                success = (Boolean) o;
                break;
            case 2:
                resultSizeMap = (Map<String, Integer>) o;
                break;
        }
    }
}
