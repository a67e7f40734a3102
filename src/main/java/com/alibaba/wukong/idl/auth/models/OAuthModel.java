/*
 * Result handed to every login and token-refresh handler of the authentication service. decode
 * fills the access and refresh tokens, expertIn, cmd, openId, tempToken and message by field
 * index.
 */
package com.alibaba.wukong.idl.auth.models;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class OAuthModel implements Decodable {
    @FieldIndex(1)
    public String accessToken;
    @FieldIndex(2)
    public String refreshToken;
    @FieldIndex(3)
    public Long   expertIn;
    @FieldIndex(4)
    public String cmd;
    @FieldIndex(5)
    public Long   openId;
    @FieldIndex(6)
    public String tempToken;
    @FieldIndex(7)
    public String message;

    @Override
    public void decode(int index, Object val) {
        switch (index) {
        case 1:
            accessToken = (String)val;
            break;
        case 2:
            refreshToken = (String)val;
            break;
        // expertIn and openId arrive as Long. A null value leaves the field null, while an Integer
        // would fail the cast.
        case 3:
            expertIn = (Long)val;
            break;
        case 4:
            cmd = (String)val;
            break;
        case 5:
            openId = (Long)val;
            break;
        case 6:
            tempToken = (String)val;
            break;
        case 7:
            message = (String)val;
            break;
        default:
            break;
        }
    }
}
