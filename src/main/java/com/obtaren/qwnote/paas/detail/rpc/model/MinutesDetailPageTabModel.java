/*
 * Describes one tab of the minutes detail page: its id, name and link, a CommerceWallModel, and
 * two editing flags. decode sets the field whose @FieldIndex equals pos, so decoding the same pos
 * twice keeps the later value.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * description: 纪要横向tab数据
 */
public final class MinutesDetailPageTabModel implements Decodable {

    @FieldIndex(1)
    public String tabId;
    /**
     * tab 名称
     */
    @FieldIndex(2)
    public String tabName;
    /**
     * 跳转链接
     */
    @FieldIndex(3)
    public String tabUrl;
    /**
     * Arrives in decode as a ready CommerceWallModel object. A value of any other type makes the
     * cast throw ClassCastException.
     */
    @FieldIndex(4)
    public CommerceWallModel commerceWallModel;
    /**
     * 是否可编辑
     */
    @FieldIndex(5)
    public Boolean contentEditable;
    /**
     * 是否实时保存
     */
    @FieldIndex(6)
    public Boolean editRealTimeSaving;


    @Override
    public void decode(int pos, Object obj) {
        switch (pos) {
            case 1:
                tabId = (String) obj;
                break;
            case 2:
                tabName = (String) obj;
                break;
            case 3:
                tabUrl = (String) obj;
                break;
            case 4:
                commerceWallModel = (CommerceWallModel) obj;
                break;
            case 5:
                contentEditable = (Boolean) obj;
                break;
            case 6:
                editRealTimeSaving = (Boolean) obj;
                break;
            // Unknown positions are skipped without error.
            default:
                break;
        }
    }
}
