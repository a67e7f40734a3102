/*
 * Decodable response holding a list of MediaCopyResponseItem entries and an integer dlpStatus,
 * filled through decode by field index.
 */
package com.alibaba.wukong.mediacopy.models;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class MediaCopyResponse implements Decodable {
    @FieldIndex(2)
    public Integer dlpStatus;
    @FieldIndex(1)
    public List<MediaCopyResponseItem> models;

    @Override
    public void decode(int fieldIndex, Object value) {
        // Index 1 is cast unchecked to a list of items; unknown indices are skipped.
        switch (fieldIndex) {
            case 1:
                this.models = (List<MediaCopyResponseItem>) value;
                return;
            case 2:
                this.dlpStatus = (Integer) value ;
                return;
            default:
                return;
        }
    }
}
