/*
 * Reply to the product code lookup, holding a productCode and a token string that decode sets from
 * indexes 1 and 2.
 */
package com.obtaren.qwnote.rpc.market.idl;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class GetGooglePlayProductCodeResponse implements Decodable {

    /**
     * productCode
     */
    @FieldIndex(1)
    public String productCode;

    /**
     * token
     */
    @FieldIndex(2)
    public String token;
    @Override
    public void decode(int fieldIndex, Object v) {
        switch (fieldIndex) {
            case 1:
                productCode = (String)v;
                break;
            case 2:
                token = (String)v;
                break;
        }
    }
}
