/*
 * Holds a password-free login token and an accompanying message, assigned by decode from field
 * indices 1 and 2; other indices are ignored. Unlike the other models, this class is not final.
 */
package com.alibaba.wukong.idl.auth.models;

import app.codec.Decodable;
import app.codec.FieldIndex;

/**
 * 登录无密码token
 */
public class NoPwdTokenModel implements Decodable {
    // 登录用的无密码token
    @FieldIndex(1)
    public String tempToken;
    // 错误提示语
    @FieldIndex(2)
    public String kickMsg;

    @Override
    public void decode(int index, Object val) {
        switch (index) {
            case 1:
                tempToken = (String)val;
                break;
            case 2:
                kickMsg = (String)val;
                break;
            default:
                break;
        }
    }
}
