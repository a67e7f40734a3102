/*
 * Decoded extension block attached to a sync push. It carries reconnect and state codes, unit,
 * channel and pipeline strings, flags, id lists, and two nested decoded objects, Tl2Extension and
 * BizContext.
 */
package com.alibaba.wukong.idl.sync.models;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class SyncExtensionModel implements Decodable {
    @FieldIndex(1)
    public Integer reconnectType;

    /**
     * Index 2 has no field, so decode drops any value under it through the default branch.
     */
    @FieldIndex(3)
    public Integer xpnState;

    @FieldIndex(4)
    public String unit;

    @FieldIndex(5)
    public Boolean failOver;

    /**
     * decode fills the three list fields by unchecked casts, so element types are only checked
     * when elements are read.
     */
    @FieldIndex(6)
    public List<Integer> tooLong2ObjectType;

    @FieldIndex(7)
    public List<String> activeUnit;

    @FieldIndex(8)
    public List<String> toolong2StreamIds;

    @FieldIndex(9)
    public String channel;

    @FieldIndex(10)
    public String pipeline;

    @FieldIndex(11)
    public Tl2Extension tl2Extension;

    @FieldIndex(12)
    public Boolean reliable;

    /**
     * 业务上下文
     */
    @FieldIndex(13)
    public BizContext bizContext;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                reconnectType = (Integer) value;
                break;
            case 3:
                xpnState = (Integer) value;
                break;
            case 4:
                unit = (String) value;
                break;
            case 5:
                failOver = (Boolean) value;
                break;
            case 6:
                tooLong2ObjectType = (List<Integer>) value;
                break;
            case 7:
                activeUnit = (List<String>) value;
                break;
            case 8:
                toolong2StreamIds = (List<String>) value;
                break;
            case 9:
                channel = (String) value;
                break;
            case 10:
                pipeline = (String) value;
                break;
            case 11:
                // The value must already be a Tl2Extension instance. decode does not build it from
                // raw data; it only casts the reference.
                tl2Extension = (Tl2Extension) value;
                break;
            case 12:
                reliable = (Boolean) value;
                break;
            case 13:
                bizContext = (BizContext) value;
                break;
            default:
                break;
        }
    }
}
