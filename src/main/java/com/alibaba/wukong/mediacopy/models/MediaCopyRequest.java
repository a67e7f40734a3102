/*
 * Decodable request listing media ids to copy, plus string extensions and a business type; decode
 * sets the field whose FieldIndex matches the index passed in.
 */
package com.alibaba.wukong.mediacopy.models;

import java.util.List;
import java.util.Map;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class MediaCopyRequest implements Decodable {
    @FieldIndex(3)
    public String bizType;
    @FieldIndex(2)
    public Map<String, String> extensions;
    @FieldIndex(1)
    public List<String> mediaIds;

    @Override
    public void decode(int fieldIndex, Object value) {
        // Indices other than 1 to 3 are ignored; the list and map casts are unchecked, so element
        // types are not verified here.
        switch (fieldIndex) {
            case 1:
                this.mediaIds = (List<String>) value;
                return;
            case 2:
                this.extensions = (Map<String, String>) value;
                return;
            case 3:
                this.bizType = (String) value;
                return;
            default:
                return;
        }
    }
}
