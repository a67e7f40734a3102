/*
 * Reply to a fragment upload, giving the upload ID and a FragMetaModel with the part number.
 */
package com.selrovel.protocol.upload.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class FragResponse implements Decodable {
    public FragResponse() {
    }

    /**
     * 上传ID
     */
    @FieldIndex(1)
    public String uploadId;

    /**
     * 分片元信息
     */
    @FieldIndex(2)
    public FragMetaModel fragMetaModel;

    /**
     * The value for index 2 must already be a decoded FragMetaModel, since the cast converts
     * nothing; anything else throws ClassCastException.
     */
    @Override public void decode(int i, Object value) {
        switch (i) {
            case 1:
                uploadId = (String) value;
                break;
            case 2:
                this.fragMetaModel = (FragMetaModel) value;
        }
    }
}
