/*
 * Decoded business context holding only a push type. decode stores index 1 into pushType and
 * ignores any other index.
 */
package com.alibaba.wukong.idl.sync.models;

import app.codec.Decodable;
import app.codec.FieldIndex;

/**
 * 业务上下文
 */
public final class BizContext implements Decodable {
    /**
     * 推送类型
     */
    @FieldIndex(1)
    public Integer pushType;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                pushType = (Integer) value;
                break;
            default:
                break;
        }
    }
}
