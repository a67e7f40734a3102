/*
 * Server reply to a pre-upload request, giving the upload ID, the media file ID and the fragment
 * length, filled through decode by field index.
 */
package com.selrovel.protocol.upload.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class PreResponse implements Decodable {
    public PreResponse() {
    }

    /**
     * 上传ID
     */
    @FieldIndex(1)
    public String uploadId;

    /**
     * 媒体文件ID
     */
    @FieldIndex(2)
    public String mediaId;

    /**
     * 文件分片长度
     */
    @FieldIndex(3)
    public Integer fragLen;

    /**
     * fragLen must arrive as an Integer; unknown indices are skipped.
     */
    @Override public void decode(int i, Object value) {
        switch (i){
            case 1:
                uploadId = (String) value;
                break;
            case 2:
                mediaId = (String) value;
                break;
            case 3:
                fragLen = (Integer) value;
                break;
        }
    }
}
