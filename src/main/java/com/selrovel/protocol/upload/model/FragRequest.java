/*
 * Describes one fragment sent during a chunked upload: the upload ID, the media ID, the part
 * number and the fragment bytes. decode maps indices 1 to 4 onto these fields in that order.
 */
package com.selrovel.protocol.upload.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class FragRequest implements Decodable {
    public FragRequest() {
    }

    /**
     * 上传ID
     */
    @FieldIndex(1)
    public String uploadId;

    /**
     * 媒体 ID
     */
    @FieldIndex(2)
    public String mediaId;

    /**
     * 分片号
     */
    @FieldIndex(3)
    public Integer partNumber;

    /**
     * 当前分片的内容
     */
    @FieldIndex(4)
    public byte[] body;



    /**
     * Any index outside 1 to 4 is ignored.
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
                partNumber = (Integer) value;
                break;
            case 4:
                body = (byte[]) value;
        }

    }
}
