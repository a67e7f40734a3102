/*
 * Holds the part number of one upload fragment and is nested inside FragResponse; decode sets it
 * for index 1 and ignores every other index.
 */
package com.selrovel.protocol.upload.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class FragMetaModel implements Decodable {
    public FragMetaModel() {
    }


    @FieldIndex(1) public Integer partNumber;
    @Override public void decode(int i, Object value) {
        switch (i){
            case 1:
                partNumber = (Integer) value;
        }
    }
}
