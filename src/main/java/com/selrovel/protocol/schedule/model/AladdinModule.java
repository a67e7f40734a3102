/*
 * Holds request parameters for a scheduling module, such as environment, versions, OS, user,
 * organization, host names and flags asking for slave, IPv6 or operator data. A codec fills it
 * through decode. Each FieldIndex from 1 to 12 maps to one case that casts the value to the
 * field's boxed type. An unknown index is ignored, and a value of the wrong type throws
 * ClassCastException.
 */
package com.selrovel.protocol.schedule.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class AladdinModule implements Decodable {
    @FieldIndex(1)
    public String env;
    @FieldIndex(2)
    public Long ver;
    @FieldIndex(3)
    public String sdkver;
    @FieldIndex(4)
    public Integer dver;
    @FieldIndex(5)
    public String os;
    @FieldIndex(6)
    public String uid;
    @FieldIndex(7)
    public Long orgId;
    @FieldIndex(8)
    public Boolean requireSlave;
    @FieldIndex(9)
    public Boolean requireIpv6;
    @FieldIndex(10)
    public String host;
    @FieldIndex(11)
    public String hosts;
    @FieldIndex(12)
    public Boolean requireOperator;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                env = (String) value;
                break;
            case 2:
                ver = (Long) value;
                break;
            case 3:
                sdkver = (String) value;
                break;
            case 4:
                dver = (Integer) value;
                break;
            case 5:
                os = (String) value;
                break;
            case 6:
                uid = (String) value;
                break;
            case 7:
                orgId = (Long) value;
                break;
            case 8:
                requireSlave = (Boolean) value;
                break;
            case 9:
                requireIpv6 = (Boolean) value;
                break;
            case 10:
                host = (String) value;
                break;
            case 11:
                hosts = (String) value;
                break;
            case 12:
                requireOperator = (Boolean) value;
                break;
            default:
                break;
        }
    }
}
