/*
 * Holds a decoded file-upload result: decode takes an index matching @FieldIndex and stores the
 * error code or one of the two media ids.
 */
package com.selrovel.protocol.android.lwp.http2lwp;

import app.codec.Decodable;
import app.codec.FieldIndex;

public class HttpFileUploadRspModel implements Decodable {
    @FieldIndex(1)
    public Integer httpErrorCode;
    @FieldIndex(2)
    public String mediaId;
    @FieldIndex(3)
    public String authMediaId;

    @Override
    public void decode(int index, Object object) {
        // Indexes other than 1 to 3 are ignored, and fields that are never decoded stay null.
        switch (index) {
            case 1:
                this.httpErrorCode = (Integer) object;
                break;
            case 2:
                this.mediaId = (String) object;
                break;
            case 3:
                this.authMediaId = (String) object;
                break;
            default:
                break;
        }
    }
}
