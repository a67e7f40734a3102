/*
 * Reply to the minutes user-info call: status code, message, a context string, a realm-user flag,
 * a code string, and whether voiceprint is enabled. decode copies each index from 1 to 6 into its
 * field.
 */
package com.obtaren.qwnote.account.idl;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class MinutesCommonResponseModel implements Decodable {
    @FieldIndex(1)
    public Integer statusCode;
    @FieldIndex(2)
    public String message;
    @FieldIndex(3)
    public String context;
    @FieldIndex(4)
    public Boolean isRealmUser;
    @FieldIndex(5)
    public String code;
    /**
     * 是否启用声纹
     */
    @FieldIndex(6)
    public Boolean enableVoicePrint;

    /**
     * Values must already have the field's type, Integer for the status code and Boolean for the
     * two flags; other indices are ignored.
     */
    @Override
    public void decode(int i, Object value) {
        switch (i) {
            case 1:
                this.statusCode = (Integer) value;
                break;
            case 2:
                this.message = (String) value;
                break;
            case 3:
                this.context = (String) value;
                break;
            case 4:
                this.isRealmUser = (Boolean) value;
                break;
            case 5:
                this.code = (String) value;
                break;
            case 6:
                this.enableVoicePrint = (Boolean) value;
        }
    }
}
