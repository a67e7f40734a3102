/*
 * Plain holder of user details such as IDs, names, avatar, region, status, org list and admin
 * flag; unlike its neighbours, it has no field indices and no decode method.
 */
package com.obtaren.qwnote.account.idl;

import java.util.List;

public final class MinutesUserInfoContext {
    public String uid;
    public String name;
    public String nickName;
    public String mNickName;
    public String avatarUrl;
    public String regionCode;
    public Integer status;
    public List<Object> orgList;
    public String aiQaSiteDomain;
    public Boolean orgAdmin;
    public Byte type;
    public Long mainOrgId;
}
