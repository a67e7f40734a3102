/*
 * User information sent with getUserInfo: uid, name, two nickname fields, avatar URL, status and
 * organisation ID. decode sets each field by the index in its @FieldIndex annotation.
 */
package com.obtaren.qwnote.account.idl;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class MinutesUserInfoModel implements Decodable {
    @FieldIndex(1)
    public String uid;
    @FieldIndex(2)
    public String name;
    @FieldIndex(3)
    public String nickName;
    @FieldIndex(4)
    public String mNickName;
    @FieldIndex(5)
    public String avatarUrl;
    @FieldIndex(6)
    public Integer status;
    @FieldIndex(7)
    public Long orgId;


    /**
     * orgId at index 7 must be a Long and status at index 6 an Integer, or the cast throws;
     * indices past 7 are ignored.
     */
    @Override
    public void decode(int i, Object value) {
        switch (i) {
            case 1:
                this.uid = (String) value;
                break;
            case 2:
                this.name = (String) value;
                break;
            case 3:
                this.nickName = (String) value;
                break;
            case 4:
                this.mNickName = (String) value;
                break;
            case 5:
                this.avatarUrl = (String) value;
                break;
            case 6:
                this.status = (Integer) value;
                break;
            case 7:
                this.orgId = (Long) value;
        }
    }
}
