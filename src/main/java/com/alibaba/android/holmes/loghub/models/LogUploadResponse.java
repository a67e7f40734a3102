/*
 * Reply to a log upload, carrying only a success flag.
 */
package com.alibaba.android.holmes.loghub.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class LogUploadResponse implements Decodable {

    @FieldIndex(1)
    public Boolean success;

    @Override
    public void decode(int i, Object o) {
        switch (i) {
            case 1:
                success = (Boolean) o;
                break;
        }
    }
}
