/*
 * One batch of log lines tagged with a business type, used inside LogCommitRequest.
 */
package com.alibaba.android.holmes.loghub.models;

import java.util.List;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class LogCommitItem implements Decodable {

    @FieldIndex(1)
    public String bizType;

    @FieldIndex(2)
    public List<String> logs;

    @Override
    public void decode(int i, Object o) {
        switch (i) {
            case 1:
                bizType = (String) o;
                break;
            case 2:
                logs = (List<String>) o;
                break;
        }
    }
}
