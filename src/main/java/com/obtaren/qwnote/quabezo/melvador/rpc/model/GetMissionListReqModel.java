/*
 * Describes one page request for the mission list, made of a cursor, page size and direction plus
 * filters, each set by decode under its FieldIndex number.
 */
package com.obtaren.qwnote.quabezo.melvador.rpc.model;

import java.util.List;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * 获取任务列表请求（游标分页）
 */
public final class GetMissionListReqModel implements Decodable {
    @FieldIndex(1)
    public String cursor;  // 游标字段，用于分页

    @FieldIndex(2)
    public Integer pageSize;  // 页大小

    @FieldIndex(3)
    public Integer direction;  // 分页方向

    /**
     * No fields carry indexes 4 or 5, so the numbering jumps from 3 to 6 and decode drops any
     * value sent at those indexes.
     */
    @FieldIndex(6)
    public Boolean excludeEmptyItems;  // 是否排除空项

    @FieldIndex(7)
    public List<Integer> types;  // 任务类型筛选列表

    @FieldIndex(8)
    public List<String> conversationTypes;  // 对话类型列表

    @FieldIndex(9)
    public Boolean simplified;  // 是否简化返回

    @Override
    public void decode(int fieldIndex, Object value) {
        switch (fieldIndex) {
            case 1: cursor = (String) value; break;
            case 2: pageSize = (Integer) value; break;
            case 3: direction = (Integer) value; break;
            case 6: excludeEmptyItems = (Boolean) value; break;
            // Lists are cast without checking their element types, so a wrong element type only
            // surfaces when the list is read.
            case 7: types = (List<Integer>) value; break;
            case 8: conversationTypes = (List<String>) value; break;
            case 9: simplified = (Boolean) value; break;
        }
    }
}
