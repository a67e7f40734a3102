/*
 * Holds a paged search request of offset, page size and query text; the codec fills it through
 * decode, which routes each field index to the matching annotated field.
 */
package com.obtaren.qwnote.paas.search.idl;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class SearchA1MinutesReqModel implements Decodable {

    @FieldIndex(1)
    public String offset;

    @FieldIndex(2)
    public Integer pageSize;

    @FieldIndex(3)
    public String query;
    @Override
    public void decode(int i, Object o) {
        // Indexes other than 1 to 3 are ignored, and a value of another type throws
        // ClassCastException.
        switch (i){

            case 1:
                offset = (String) o;
                break;
            case 2:
                pageSize = (Integer) o;
                break;
            case 3:
                query = (String) o;
                break;

        }
    }
}
