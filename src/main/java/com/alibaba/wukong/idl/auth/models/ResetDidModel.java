/*
 * Carries a replacement device id and a message, set by decode from indices 1 and 2, while any
 * other index is left unused.
 */
package com.alibaba.wukong.idl.auth.models;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class ResetDidModel implements Decodable {
    @FieldIndex(1)
    public String newDid;
    @FieldIndex(2)
    public String msg;

    @Override
    public void decode(int index, Object val) {
        switch (index) {
        case 1:
            newDid = (String)val;
            break;
        case 2:
            msg = (String)val;
            break;
        default:
            break;
        }
    }
}
