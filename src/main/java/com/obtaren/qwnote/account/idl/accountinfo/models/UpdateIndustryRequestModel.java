/*
 * Request for updateIndustry: the account ID at index 1 and the industry string at index 2. decode
 * sets both and ignores other indices, and the reply is the empty CommonResponseModel.
 */
package com.obtaren.qwnote.account.idl.accountinfo.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * Update Industry Request Model
 */
public final class UpdateIndustryRequestModel implements Decodable {
    @FieldIndex(1)
    public String accountId;
    
    @FieldIndex(2)
    public String industry;
    
    @Override
    public void decode(int fieldIndex, Object fieldValue) {
        switch (fieldIndex) {
            case 1:
                this.accountId = (String) fieldValue;
                break;
            case 2:
                this.industry = (String) fieldValue;
                break;
        }
    }
}
