/*
 * Holds a registration record that is decoded one field at a time. decode receives an index and a
 * value, and assigns the value by cast to the @FieldIndex field with that index. The push and
 * protocol-config fields hold raw byte arrays that are not decoded further here.
 */
package com.selrovel.protocol.config;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class DeliveryRegModel implements Decodable {

    @FieldIndex(1)
    public byte[] pushBytes;

    @FieldIndex(2)
    public byte[] protocolConfigBytes;

    @FieldIndex(3)
    public Long timestamp;

    @FieldIndex(5)
    public Boolean isFromChina;

    @FieldIndex(6)
    public String unitName;

    @FieldIndex(7)
    public String cookie;


    @Override
    public void decode(int index, Object value) {
        // Index 4, and any other index not listed, falls through the switch and is dropped. A
        // value of the wrong type throws ClassCastException.
        switch (index) {
            case 1:
                pushBytes = (byte[]) value;
                break;
            case 2:
                protocolConfigBytes = (byte[]) value;
                break;
            case 3:
                timestamp = (Long) value;
                break;
            case 5:
                isFromChina = (Boolean) value;
                break;
            case 6:
                unitName = (String) value;
                break;
            case 7:
                cookie = (String) value;
                break;
        }
    }
}
