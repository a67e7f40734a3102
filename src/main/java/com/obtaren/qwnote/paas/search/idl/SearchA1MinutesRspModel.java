/*
 * Holds one page of search results: an offset string, a list of task models and a hasMore flag.
 * The codec fills each field through decode by field index.
 */
package com.obtaren.qwnote.paas.search.idl;

import com.obtaren.qwnote.paas.detail.rpc.model.PortalTaskModel;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class SearchA1MinutesRspModel implements Decodable {

    @FieldIndex(1)
    public String offset;

    @FieldIndex(2)
    public List<PortalTaskModel> itemList;

    @FieldIndex(3)
    public Boolean hasMore;
    @Override
    public void decode(int i, Object o) {
        switch (i){

            case 1:
                offset = (String) o;
                break;
            case 2:
                // The generic cast is unchecked, so list elements are not checked here, and a
                // wrong element type fails only when an item is read.
                itemList = (List<PortalTaskModel>) o;
                break;
            case 3:
                hasMore = (Boolean) o;
                break;
        }
    }
}
