/*
 * Holds a decoded HTTP-over-LWP response, filled one field at a time by decode, which takes the
 * field index matching the @FieldIndex numbers and stores the value in that field.
 */
package com.selrovel.protocol.android.lwp.http2lwp;

import app.codec.Decodable;
import app.codec.FieldIndex;

public class Http2LwpRspModel implements Decodable {
    @FieldIndex(1)
    public Integer httpErrorCode;
    @FieldIndex(2)
    public String httpErrorReason;
    @FieldIndex(3)
    public Integer code;
    @FieldIndex(4)
    public byte[] body;

    @Override
    public void decode(int index, Object object) {
        // Unknown indexes are ignored, and fields never decoded stay null; a value of the wrong
        // type throws ClassCastException.
        switch (index) {
            case 1:
                this.httpErrorCode= (Integer) object;
                break;
            case 2:
                this.httpErrorReason= (String) object;
                break;
            case 3:
                this.code= (Integer) object;
                break;
            case 4:
                this.body= (byte[]) object;
                break;
            default:
                break;
        }
    }
}
