/*
 * Holds a connection registration record filled one field per decode call, where the index picks
 * the @FieldIndex field and the value is cast to that field's type. Indexes 8 and 9 have no field
 * and are ignored, as is any other index outside the switch.
 */
package com.selrovel.protocol.config;

import java.util.Map;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class RpcRegModel implements Decodable {

    @FieldIndex(1)
    public String accessIp;

    @FieldIndex(2)
    public Long dispatcherVer;

    @FieldIndex(3)
    public Boolean isSupportRedirect;

    @FieldIndex(4)
    public byte[] syncContext;

    @FieldIndex(5)
    public Integer rv;

    @FieldIndex(6)
    public Integer connType;

    @FieldIndex(7)
    public Map<String, String> extras;

    @FieldIndex(10)
    public String cookie;


    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                accessIp = (String) value;
                break;
            case 2:
                dispatcherVer = (Long) value;
                break;
            case 3:
                isSupportRedirect = (Boolean) value;
                break;
            case 4:
                syncContext = (byte[]) value;
                break;
            case 5:
                rv = (Integer) value;
                break;
            case 6:
                connType = (Integer) value;
                break;
            case 7:
                // The cast to Map<String, String> is unchecked: only the Map type is checked here,
                // so non-String entries fail with ClassCastException only later, where they are
                // read.
                extras = (Map<String, String>) value;
                break;
            case 10:
                cookie = (String) value;
                break;
        }
    }
}
