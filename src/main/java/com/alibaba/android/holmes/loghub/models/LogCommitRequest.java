/*
 * Commit request holding a storage type, a list of LogCommitItem batches and a map of string
 * extensions.
 */
package com.alibaba.android.holmes.loghub.models;

import java.util.List;
import java.util.Map;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class LogCommitRequest implements Decodable {

    @FieldIndex(1)
    public String storageType;

    @FieldIndex(2)
    public List<LogCommitItem> logCommitItems;

    @FieldIndex(3)
    public Map<String, String> extensions;

    @Override
    public void decode(int i, Object o) {
        switch (i) {
            case 1:
                storageType = (String) o;
                break;
            case 2:
                logCommitItems = (List<LogCommitItem>) o;
                break;
            case 3:
                extensions = (Map<String, String>) o;
                break;
        }
    }
}
