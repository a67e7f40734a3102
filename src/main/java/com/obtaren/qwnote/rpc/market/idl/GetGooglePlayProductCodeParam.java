/*
 * Parameters for looking up a Google Play product code: article and item code strings plus cycNum,
 * cycUnit and cycType integers. The same type also serves the upgrade lookup. decode sets each
 * field by index, turning numeric values into int.
 */
package com.obtaren.qwnote.rpc.market.idl;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class GetGooglePlayProductCodeParam implements Decodable {

    /**
     * articleCode
     */
    @FieldIndex(1)
    public String articleCode;

    /**
     * itemCode
     */
    @FieldIndex(2)
    public String itemCode;

    /**
     * cycNum
     */
    @FieldIndex(3)
    public Integer cycNum;

    /**
     * cycUnit
     */
    @FieldIndex(4)
    public Integer cycUnit;

    /**
     * cycType
     */
    @FieldIndex(5)
    public Integer cycType;
    @Override
    public void decode(int fieldIndex, Object v) {
        switch (fieldIndex) {
            case 1:
                articleCode = (String)v;
                break;
            case 2:
                itemCode = (String)v;
                break;
            case 3:
                // Going through Number accepts an Integer, a Long or a Double: 12L becomes 12 and
                // 1.9 becomes 1. A null value throws NullPointerException.
                cycNum = ((Number)v).intValue();
                break;
            case 4:
                cycUnit = ((Number)v).intValue();
                break;
            case 5:
                cycType = ((Number)v).intValue();
                break;
        }
    }
}
