/*
 * Result of listIndustries, holding the industry options at field index 1 as a list of code and
 * label pairs.
 */
package com.obtaren.qwnote.account.idl.accountinfo.models;

import java.util.List;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * Industry List DTO
 */
public final class IndustryListDTO implements Decodable {
    @FieldIndex(1)
    public List<IndustryOptionDTO> industries;
    
    @Override
    public void decode(int fieldIndex, Object fieldValue) {
        switch (fieldIndex) {
            case 1:
                // The cast is unchecked, so element types are not verified here.
                this.industries = (List<IndustryOptionDTO>) fieldValue;
                break;
        }
    }
}
