/*
 * One industry choice with a code and a display label, decoded from indices 1 and 2; it is the
 * list element type in IndustryListDTO.
 */
package com.obtaren.qwnote.account.idl.accountinfo.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * Industry Option DTO
 */
public final class IndustryOptionDTO implements Decodable {
    @FieldIndex(1)
    public String code;
    
    @FieldIndex(2)
    public String label;
    
    @Override
    public void decode(int fieldIndex, Object fieldValue) {
        switch (fieldIndex) {
            case 1:
                this.code = (String) fieldValue;
                break;
            case 2:
                this.label = (String) fieldValue;
                break;
        }
    }
}
