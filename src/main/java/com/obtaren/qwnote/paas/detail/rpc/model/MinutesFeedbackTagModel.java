/*
 * One rating tag: a key and its display text.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * 评分标签
 */
public final class MinutesFeedbackTagModel implements Decodable{

    /**
     * 评分key
     */
    @FieldIndex(1)
    public String key;
    /**
     * 评分文案
     */
    @FieldIndex(2)
    public String tagText;

    @Override
    public void decode(int i, Object o) {
        // The two checks are exclusive, so each call sets at most one field, and any other index
        // sets nothing.
        if (i == 1) {
            key = (String) o;
        }
        if (i == 2) {
            tagText = (String) o;
        }
    }
}
