/*
 * Holds one part of a chunked upload commit: the conversation, upload and media IDs, the part
 * number and its bytes, the total part count, a business type with string extras, and a file MD5.
 * The codec fills it one field at a time through decode, where each case number must equal the
 * @FieldIndex on the field it sets, or values land in the wrong field.
 */
package com.selrovel.protocol.upload.model;

import java.util.Map;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * Upload 提交请求
 */
public final class CommitRequest implements Decodable {
    /**
     * 会话ID
     */
    @FieldIndex(1)
    public String conversationId;

    /**
     * 上传ID
     */
    @FieldIndex(2)
    public String uploadId;

    /**
     * 媒体 ID
     */
    @FieldIndex(3)
    public String mediaId;

    /**
     * 分片号
     */
    @FieldIndex(5)
    public Integer partNumber;

    /**
     * 当前分片的内容
     */
    @FieldIndex(6)
    public byte[] body;

    /**
     * 总的分片个数
     */
    @FieldIndex(7)
    public Integer totalPartNumber;

    /**
     * 业务类型
     */
    @FieldIndex(9)
    public String bizType;

    /**
     * 扩展字段
     */
    @FieldIndex(10)
    public Map<String, String> bizEntity;

    /**
     * 文件md5
     */
    @FieldIndex(11)
    public String md5;




    /**
     * Indices 4 and 8 have no field here, so they, like any other unknown index, reach the default
     * branch and are dropped. A value of the wrong type throws ClassCastException at the cast, and
     * a null value clears the field.
     */
    @Override public void decode(int i, Object value) {
        switch (i) {
            case 1:
                this.conversationId = (String) value;
                return;
            case 2:
                this.uploadId = (String) value;
                return;
            case 3:
                this.mediaId = (String) value;
                return;
            case 5:
                this.partNumber = (Integer) value;
                return;
            case 6:
                this.body = (byte[]) value;
                return;
            case 7:
                this.totalPartNumber = (Integer) value;
                return;
            case 9:
                this.bizType = (String) value;
                return;
            case 10:
                // The raw Map cast checks neither keys nor values, so a map with non-String
                // entries is stored as is and fails only when read.
                this.bizEntity = (Map) value;
                return;
            case 11:
                this.md5 = (String) value;
                return;
            default:
                return;
        }
    }
}
