/*
 * Decodable entry pairing an original media id with two further id strings, mediaIdV1 and
 * mediaIdV2, which decode sets from field indices 1 to 3.
 */
package com.alibaba.wukong.mediacopy.models;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class MediaCopyResponseItem implements Decodable {
    @FieldIndex(1)
    public String mediaIdV1;
    @FieldIndex(2)
    public String mediaIdV2;
    @FieldIndex(3)
    public String originalMediaId;

    @Override
    public void decode(int fieldIndex, Object value) {
        // Any other index is ignored, and a non-string value for a known index throws
        // ClassCastException.
        switch (fieldIndex) {
            case 1:
                this.mediaIdV1 = (String) value;
                return;
            case 2:
                this.mediaIdV2 = (String) value;
                return;
            case 3:
                this.originalMediaId = (String) value;
                return;
            default:
                return;
        }
    }
}
