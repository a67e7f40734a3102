/*
 * Carries the server's answer to an upload commit: a checksum for the whole file, the media ID, a
 * second media ID after authorization, and a DLP scan status code. decode stores each value by the
 * index in its @FieldIndex.
 */
package com.selrovel.protocol.upload.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * Upload 提交响应数据
 */
public final class CommitResponse implements Decodable {
    public CommitResponse() {
    }

    /**
     * 文件的总校验和
     */
    @FieldIndex(1)
    public String checkSum;

    /**
     * 文件 mediaId
     */
    @FieldIndex(2)
    public String mediaId;

    /**
     * 鉴权后的文件 mediaId
     */
    @FieldIndex(3)
    public String authMediaId;

    /**
     * dlp 扫描状态
     */
    @FieldIndex(4)
    public Integer dlpStatus;


    /**
     * Unknown indices match no case and leave every field untouched.
     */
    @Override public void decode(int i, Object value) {
        switch (i){
            case 1:
                checkSum = (String) value;
                break;
            case 2:
                mediaId = (String) value;
                break;
            case 3:
                authMediaId = (String) value;
                break;
            case 4:
                dlpStatus = (Integer) value;
                break;
        }
    }
}
