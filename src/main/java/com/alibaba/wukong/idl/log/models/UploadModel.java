/*
 * Describes a client-log upload: the media id, the time the log was generated, the server callback
 * parameters and type, and a zip value, each assigned by decode per field index.
 */
package com.alibaba.wukong.idl.log.models;

import java.util.Map;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class UploadModel implements Decodable {

    @FieldIndex(1)
    public String mediaId;
    /**
     * 客户端日志生成时间
     */
    @FieldIndex(2)
    public Long timestamp;

    /**
     * server callback params
     */
    @FieldIndex(3)
    public Map<String, String> callbackParams;

    /**
     * server callback type
     */
    @FieldIndex(4)
    public Integer callbackType;
    @FieldIndex(5)
    public Integer zip;

    @Override
    public void decode(int index, Object val) {
        switch (index) {
        case 1:
            mediaId = (String)val;
            break;
        case 2:
            timestamp = (Long)val;
            break;
        case 3:
            // Unchecked cast: the map is kept as given, with no check of its entry types.
            callbackParams = (Map<String, String>)val;
            break;
        case 4:
            callbackType = (Integer)val;
            break;
        case 5:
            // zip is a boxed Integer and stays null unless index 5 is decoded.
            zip = (Integer)val;
            break;
        default:
            break;
        }
    }
}
