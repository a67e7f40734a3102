/*
 * Reply for an upgrade lookup: current and upgrade product codes, an upgradeMode string, a
 * basePlanId and a token, each filled by decode from indexes 1 to 5 by a direct String cast.
 */
package com.obtaren.qwnote.rpc.market.idl;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class GooglePlayProductCodeResponse implements Decodable {

    /**
     * currentProductCode
     */
    @FieldIndex(1)
    public String currentProductCode;

    /**
     * upgradeProductCode
     */
    @FieldIndex(2)
    public String upgradeProductCode;

    /**
     * upgradeMode
     */
    @FieldIndex(3)
    public String upgradeMode;

    /**
     * basePlanId
     */
    @FieldIndex(4)
    public String basePlanId;

    /**
     * token
     */
    @FieldIndex(5)
    public String token;
    @Override
    public void decode(int fieldIndex, Object v) {
        switch (fieldIndex) {
            case 1:
                currentProductCode = (String)v;
                break;
            case 2:
                upgradeProductCode = (String)v;
                break;
            case 3:
                // upgradeMode arrives as free text and is not checked against any fixed set here.
                upgradeMode = (String)v;
                break;
            case 4:
                basePlanId = (String)v;
                break;
            case 5:
                token = (String)v;
                break;
        }
    }
}
