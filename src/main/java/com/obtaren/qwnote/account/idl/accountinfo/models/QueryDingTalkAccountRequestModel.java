/*
 * Request for queryDingTalkAccount carrying only the phone number at index 1; decode ignores other
 * indices, and a null value clears the number.
 */
package com.obtaren.qwnote.account.idl.accountinfo.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * Query DingTalk Account Request Model
 */
public final class QueryDingTalkAccountRequestModel implements Decodable {
    @FieldIndex(1)
    public String phoneNumber;
    
    @Override
    public void decode(int fieldIndex, Object fieldValue) {
        switch (fieldIndex) {
            case 1:
                this.phoneNumber = (String) fieldValue;
                break;
        }
    }
}
