/*
 * Decoded container for a list of NoticeModel entries. decode stores the value for field index 1
 * and ignores every other index.
 */
package com.alibaba.wukong.idl.push.models;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class NoticeListModel implements Decodable {

    @FieldIndex(1)
    public List<NoticeModel> noticeModels;

    @Override
    public void decode(int fieldIndex, Object value) {
        switch (fieldIndex) {
            case 1:
                // This is an unchecked cast, so list elements are only type-checked when they are
                // read.
                noticeModels = (List<NoticeModel>) value;
                break;
            default:
                break;
        }
    }
}
