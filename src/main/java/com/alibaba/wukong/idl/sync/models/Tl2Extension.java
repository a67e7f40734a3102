/*
 * Decoded extension holding one flag, entireTl2, read from field index 1. decode ignores other
 * indices, and the flag stays null when absent.
 */
package com.alibaba.wukong.idl.sync.models;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class Tl2Extension implements Decodable {

    @FieldIndex(1)
    public Boolean entireTl2;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                entireTl2 = (Boolean) value;
                break;
            default:
                break;
        }
    }
}
