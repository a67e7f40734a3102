/*
 * Upload request naming a business type, a media id, a file type and string extensions.
 */
package com.alibaba.android.holmes.loghub.models;

import java.util.Map;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class LogUploadRequest implements Decodable {

    @FieldIndex(1)
    public String bizType;

    @FieldIndex(2)
    public String mediaId;

    @FieldIndex(3)
    public Map<String, String> extensions;

    @FieldIndex(4)
    public String fileType;

    @Override
    public void decode(int i, Object o) {
        switch (i) {
            case 1:
                bizType = (String) o;
                break;
            case 2:
                mediaId = (String) o;
                break;
            case 3:
                extensions = (Map<String, String>) o;
                break;
            case 4:
                fileType = (String) o;
                break;
        }
    }
}
