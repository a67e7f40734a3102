/*
 * Request for updateJobInfo carrying the account ID, industry, position and job description at
 * indices 1 to 4. The last three are the same job fields that AccountProfileDTO returns at indices
 * 7 to 9. decode sets each field from its index and drops unknown ones.
 */
package com.obtaren.qwnote.account.idl.accountinfo.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * Update Job Info Request Model
 */
public final class UpdateJobInfoRequestModel implements Decodable {
    @FieldIndex(1)
    public String accountId;
    
    @FieldIndex(2)
    public String industry;
    
    @FieldIndex(3)
    public String position;
    
    @FieldIndex(4)
    public String jobDescription;
    
    @Override
    public void decode(int fieldIndex, Object fieldValue) {
        switch (fieldIndex) {
            case 1:
                this.accountId = (String) fieldValue;
                break;
            case 2:
                this.industry = (String) fieldValue;
                break;
            case 3:
                this.position = (String) fieldValue;
                break;
            case 4:
                this.jobDescription = (String) fieldValue;
                break;
        }
    }
}
