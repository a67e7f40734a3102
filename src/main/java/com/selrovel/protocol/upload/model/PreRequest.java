/*
 * Describes a file before its upload starts: conversation, type string, ACL bytes, width and
 * height, file length, an internal flag, media ID version, auth type, expiry, business type with
 * string extras, and a thumbnail media ID. decode assigns each value by its field index, and the
 * case numbers must stay equal to the @FieldIndex values or fields will be filled from the wrong
 * slot.
 */
package com.selrovel.protocol.upload.model;

import java.util.Map;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * Upload 预上传请求
 */
public final class PreRequest implements Decodable {

    public PreRequest() {
    }

    /**
     *  会话 ID
     */
    @FieldIndex(1)
    public String conversationId;

    /**
     *  类型
     */
    @FieldIndex(2)
    public String type;

    /**
     *  ACL描述的字节流
     */
    @FieldIndex(3)
    public byte[] aclContent;

    /**
     *  宽度
     */
    @FieldIndex(5)
    public Integer width;

    /**
     *  高度
     */
    @FieldIndex(6)
    public Integer height;

    /**
     * 文件大小
     */
    @FieldIndex(7)
    public Long fileLen;

    /**
     *  是否内部
     */
    @FieldIndex(8)
    public Boolean isInternal;

    /**
     * mediaId版本
     */
    @FieldIndex(9)
    public Integer mediaIdVer;

    /**
     * 认证方式
     */
    @FieldIndex(10)
    public Integer authType;

    /**
     * 过期时间
     */
    @FieldIndex(11)
    public Integer expiredTime;

    /**
     *  业务类型
     */
    @FieldIndex(13)
    public String bizType;

    /**
     * 扩展字段
     */
    @FieldIndex(14)
    public Map<String, String> bizEntity;

    /**
     * 缩略图的媒体 ID
     */

    @FieldIndex(15)
    public String thumbMediaId;

    /**
     * Indices 4 and 12 are not assigned here and are ignored, as is any index above 15.
     */
    @Override public void decode(int i, Object value) {
        switch (i) {
            case 1:
                conversationId = (String) value;
                return;
            case 2:
                type = (String) value;
                return;
            case 3:
                aclContent = (byte[]) value;
                return;
            case 5:
                width = (Integer) value;
                return;
            case 6:
                height = (Integer) value;
                return;
            case 7:
                // fileLen needs a Long; an Integer value, even for a small file, fails this cast.
                fileLen = (Long) value;
                return;
            case 8:
                isInternal = (Boolean) value;
                return;
            case 9:
                mediaIdVer = (Integer) value;
                return;
            case 10:
                authType = (Integer) value;
                return;
            case 11:
                expiredTime = (Integer) value;
                return;
            case 13:
                bizType = (String) value;
                return;
            case 14:
                // The generic cast is unchecked, so the map's entries are not verified to be
                // Strings here.
                bizEntity = (Map<String, String>) value;
                return;
            case 15:
                // Case 15 runs on into default, which only breaks, so nothing else is set.
                thumbMediaId = (String) value;
            default:
                break;
        }
    }
}
