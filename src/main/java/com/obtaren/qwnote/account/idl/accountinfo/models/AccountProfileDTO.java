/*
 * Profile of one account as returned by getProfile: ID, email, phone, nickname, avatar URL,
 * status, industry, position and job description, all kept as strings. decode stores each value by
 * the index from 1 to 9 shown in its @FieldIndex.
 */
package com.obtaren.qwnote.account.idl.accountinfo.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * Account Profile Data Transfer Object
 */
public final class AccountProfileDTO implements Decodable {
    @FieldIndex(1)
    public String accountId;
    
    @FieldIndex(2)
    public String email;
    
    @FieldIndex(3)
    public String phoneNumber;
    
    @FieldIndex(4)
    public String nickname;
    
    @FieldIndex(5)
    public String avatarUrl;
    
    /**
     * Status is a String here, while the minutes models carry status as an Integer.
     */
    @FieldIndex(6)
    public String status;
    
    @FieldIndex(7)
    public String industry;
    
    @FieldIndex(8)
    public String position;
    
    @FieldIndex(9)
    public String jobDescription;
    
    /**
     * Every field is a String, so any non-String value for indices 1 to 9 throws
     * ClassCastException; other indices are ignored.
     */
    @Override
    public void decode(int fieldIndex, Object fieldValue) {
        switch (fieldIndex) {
            case 1:
                this.accountId = (String) fieldValue;
                break;
            case 2:
                this.email = (String) fieldValue;
                break;
            case 3:
                this.phoneNumber = (String) fieldValue;
                break;
            case 4:
                this.nickname = (String) fieldValue;
                break;
            case 5:
                this.avatarUrl = (String) fieldValue;
                break;
            case 6:
                this.status = (String) fieldValue;
                break;
            case 7:
                this.industry = (String) fieldValue;
                break;
            case 8:
                this.position = (String) fieldValue;
                break;
            case 9:
                this.jobDescription = (String) fieldValue;
                break;
        }
    }
}
