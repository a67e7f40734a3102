/*
 * Request for updateNickname: account ID at index 1 and new nickname at index 2, both Strings set
 * by decode. Other indices are ignored, and the reply is the empty CommonResponseModel.
 */
package com.obtaren.qwnote.account.idl.accountinfo.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * Update Nickname Request Model
 */
public final class UpdateNicknameRequestModel implements Decodable {
    @FieldIndex(1)
    public String accountId;
    
    @FieldIndex(2)
    public String nickname;
    
    @Override
    public void decode(int fieldIndex, Object fieldValue) {
        switch (fieldIndex) {
            case 1:
                this.accountId = (String) fieldValue;
                break;
            case 2:
                this.nickname = (String) fieldValue;
                break;
        }
    }
}
