/*
 * Empty reply used by the account update calls; decode ignores every field it is given.
 */
package com.obtaren.qwnote.account.idl.accountinfo.models;

import app.codec.Decodable;

/**
 * Common Response DTO
 */
public final class CommonResponseModel implements Decodable {
    
    
    @Override
    public void decode(int fieldIndex, Object fieldValue) {
    }
}
