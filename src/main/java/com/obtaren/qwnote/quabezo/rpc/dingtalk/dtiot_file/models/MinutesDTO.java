/*
 * Holds a minutes record linked to a file by fileId, with its owner account, its state, a URL and
 * a mobile URL. decode copies each value into the field with the same @FieldIndex.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class MinutesDTO implements Decodable {
    @FieldIndex(1)
    public String minutesId;
    @FieldIndex(2)
    public String minutesUrl;
    @FieldIndex(3)
    public String mobileMinutesUrl;
    @FieldIndex(4)
    public String fileId;
    @FieldIndex(5)
    public Integer accountType;
    @FieldIndex(6)
    public String accountId;
    @FieldIndex(7)
    public Integer state;

    @Override
    public void decode(int index, Object value) {
        // Each case casts directly, so a value of the wrong type throws ClassCastException. A null
        // value stores null, and an index outside 1 to 7 is ignored.
        switch (index) {
            case 1:
                this.minutesId = (String)value;
                break;
            case 2:
                this.minutesUrl = (String)value;
                break;
            case 3:
                this.mobileMinutesUrl = (String)value;
                break;
            case 4:
                this.fileId = (String)value;
                break;
            case 5:
                this.accountType = (Integer)value;
                break;
            case 6:
                this.accountId = (String)value;
                break;
            case 7:
                this.state = (Integer)value;
                break;
            default:
                break;
        }
    }
}
