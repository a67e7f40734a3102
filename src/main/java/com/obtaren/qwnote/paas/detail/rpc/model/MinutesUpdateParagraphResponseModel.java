/*
 * Returns the paragraph list after an edit, read from id 1 only.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

/**
 * 编辑段落响应
 */
public final class MinutesUpdateParagraphResponseModel implements Decodable {
    @FieldIndex(1)
    public List<MinutesParagraphModel> itemList;	// 段落列表

    /**
     * Any other id is ignored, so itemList stays null when id 1 is absent rather than becoming an
     * empty list.
     */
    @Override
    public void decode(int _fieldId, Object _value) {
        switch (_fieldId) {
            case 1:
                itemList = (List<MinutesParagraphModel>)_value;
                break;
        }
    }
}
