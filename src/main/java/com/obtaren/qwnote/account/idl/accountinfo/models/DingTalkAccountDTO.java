/*
 * Result of a DingTalk account lookup: whether an account exists, plus its nickname and avatar
 * URL. decode sets these from indices 1 to 3.
 */
package com.obtaren.qwnote.account.idl.accountinfo.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * DingTalk Account DTO
 */
public final class DingTalkAccountDTO implements Decodable {
    @FieldIndex(1)
    public Boolean hasAccount;
    
    @FieldIndex(2)
    public String nickname;
    
    @FieldIndex(3)
    public String avatarUrl;
    
    /**
     * hasAccount needs a Boolean value; unknown indices leave the object as it is.
     */
    @Override
    public void decode(int fieldIndex, Object fieldValue) {
        switch (fieldIndex) {
            case 1:
                this.hasAccount = (Boolean) fieldValue;
                break;
            case 2:
                this.nickname = (String) fieldValue;
                break;
            case 3:
                this.avatarUrl = (String) fieldValue;
                break;
        }
    }
}
