/*
 * Request for getProfile, naming the account by its ID at field index 1; decode ignores all other
 * indices.
 */
package com.obtaren.qwnote.account.idl.accountinfo.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * Get Profile Request Model
 */
public final class GetProfileRequestModel implements Decodable {
    @FieldIndex(1)
    public String accountId;
    
    @Override
    public void decode(int fieldIndex, Object fieldValue) {
        switch (fieldIndex) {
            case 1:
                this.accountId = (String) fieldValue;
                break;
        }
    }
}
