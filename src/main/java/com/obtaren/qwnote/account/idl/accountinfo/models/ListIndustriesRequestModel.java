/*
 * Request for listIndustries that carries no fields, so decode discards whatever it receives.
 */
package com.obtaren.qwnote.account.idl.accountinfo.models;

import app.codec.Decodable;

/**
 * List Industries Request Model
 */
public final class ListIndustriesRequestModel implements Decodable {
    
    @Override
    public void decode(int fieldIndex, Object fieldValue) {
        // No fields to decode
    }
}
