/*
 * Request for updateAvatar: the account ID at index 1 and the new avatar URL at index 2, both set
 * by decode. The call's reply is the empty CommonResponseModel.
 */
package com.obtaren.qwnote.account.idl.accountinfo.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * Update Avatar Request Model
 */
public final class UpdateAvatarRequestModel implements Decodable {
    @FieldIndex(1)
    public String accountId;
    
    @FieldIndex(2)
    public String avatarUrl;
    
    @Override
    public void decode(int fieldIndex, Object fieldValue) {
        switch (fieldIndex) {
            case 1:
                this.accountId = (String) fieldValue;
                break;
            case 2:
                this.avatarUrl = (String) fieldValue;
                break;
        }
    }
}
