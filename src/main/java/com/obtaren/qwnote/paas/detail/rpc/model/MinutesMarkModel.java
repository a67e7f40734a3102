/*
 * Marks a span in the minutes: start and end times, an index and length, a word id, a type code
 * and a note id. decode fills these through indexes 1 to 7.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class MinutesMarkModel implements Decodable {
    @FieldIndex(1)
    public Long startTime;
    @FieldIndex(2)
    public Long endTime;
    /**
     * index and length are Integer, while the times and noteId are Long. decode casts to exactly
     * these types, so a Long at index 3 fails.
     */
    @FieldIndex(3)
    public Integer index;
    @FieldIndex(4)
    public Integer length;
    @FieldIndex(5)
    public String wordId;
    /**
     * 类型
     */
    @FieldIndex(6)
    public Integer type;
    @FieldIndex(7)
    public Long noteId;
    @Override
    public void decode(int i, Object o) {
        switch (i) {
            case 1:
                startTime = (Long) o;
                break;
            case 2:
                endTime = (Long) o;
                break;
            case 3:
                index = (Integer) o;
                break;
            case 4:
                length = (Integer) o;
                break;
            case 5:
                wordId = (String) o;
                break;
            case 6:
                type = (Integer) o;
                break;
            case 7:
                noteId = (Long) o;
                break;
            default:
                break;
        }
    }
}
