/*
 * Holds one page of the minutes list response: the offset, a hasMore flag, the list of task cards
 * and two UI flags. decode fills each of them by its FieldIndex.
 */
package com.obtaren.qwnote.paas.home.rpc.model;

import com.obtaren.qwnote.paas.detail.rpc.model.PortalTaskModel;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class FetchMinutesDataListRspModel implements Decodable {

    @FieldIndex(1)
    public String offset;

    /**
     * The fields are declared in a different order from their indexes: itemList is index 3 even
     * though it is declared last. The FieldIndex values decide the mapping, not the order of
     * declaration.
     */
    @FieldIndex(2)
    public Boolean hasMore;

    /**
     * 是否需要跳转到guide页
     */
    @FieldIndex(4)
    public Boolean needJumpToGuidePage;

    /**
     * 是否需要展示记录纪要气泡
     */
    @FieldIndex(5)
    public Boolean needShowRecordMinutesBubble;

    /**
     * 卡片列表
     */
    @FieldIndex(3)
    public List<PortalTaskModel> itemList;

    @Override
    public void decode(int i, Object o) {
        // There is no default branch, so indexes outside 1 to 5 match no case and are ignored. The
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
            case 4:
                this.needJumpToGuidePage = (Boolean)o;
                break;
            case 5:
                this.needShowRecordMinutesBubble = (Boolean)o;
                break;
        }
    }
}
