/*
 * Holds one page of collected minutes: the offset, a hasMore flag and the task card list. decode
 * fills each field by its FieldIndex.
 */
package com.obtaren.qwnote.paas.home.rpc.model;

import com.obtaren.qwnote.paas.detail.rpc.model.PortalTaskModel;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class QueryCollectedMinutesRspModel implements Decodable {

    @FieldIndex(1)
    public String offset;

    @FieldIndex(2)
    public Boolean hasMore;

    @FieldIndex(3)
    public List<PortalTaskModel> itemList;

    @Override
    public void decode(int i, Object o) {
        // There is no default branch, so indexes outside 1 to 3 match no case and are ignored. The
        // list cast is unchecked.
        switch (i){
            case 1:
                this.offset = (String) o;
                break;
            case 2:
                this.hasMore = (Boolean) o;
                break;
            case 3:
                this.itemList = (List<PortalTaskModel>) o;
                break;
        }
    }
}
