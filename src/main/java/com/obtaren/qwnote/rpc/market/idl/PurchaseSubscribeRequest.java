/*
 * Payment report sent to the server, holding the product code, purchase token and package name.
 * decode sets each of these strings from indexes 1 to 3.
 */
package com.obtaren.qwnote.rpc.market.idl;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class PurchaseSubscribeRequest implements Decodable {

    /**
     * productCode
     */
    @FieldIndex(1)
    public String productCode;

    /**
     * purchaseToken
     */
    @FieldIndex(2)
    public String purchaseToken;

    /**
     * packageName
     */
    @FieldIndex(3)
    public String packageName;
    @Override
    public void decode(int fieldIndex, Object v) {
        switch (fieldIndex) {
            case 1:
                productCode = (String)v;
                break;
            case 2:
                // A value of another type at this index throws ClassCastException.
                purchaseToken = (String)v;
                break;
            case 3:
                packageName = (String)v;
                break;
        }
    }
}
