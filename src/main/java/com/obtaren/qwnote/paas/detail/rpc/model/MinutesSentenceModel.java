/*
 * Represents one transcribed sentence with its text, its time span and a word-level breakdown,
 * filled one field at a time by decode.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

/**
 * 句model
 */
public final class MinutesSentenceModel implements Decodable {
    @FieldIndex(1)
    public String uid;
    @FieldIndex(2)
    public String sentence;
    @FieldIndex(3)
    public Long startTime;	// 开始时间
    @FieldIndex(4)
    public Long endTime;	// 结束时间
    @FieldIndex(5)
    public List<MinutesWordModel> words;
    /**
     * subSentences uses MinutesWordModel, the same element type as words, so each sub-sentence
     * entry carries only word, startTime, endTime and wordId.
     */
    @FieldIndex(6)
    public List<MinutesWordModel> subSentences;

    @Override
    public void decode(int _fieldId, Object _value) {
        switch (_fieldId) {
            case 1:
                uid = (String)_value;
                break;
            case 2:
                sentence = (String)_value;
                break;
            case 3:
                startTime = (Long)_value;
                break;
            case 4:
                endTime = (Long)_value;
                break;
            case 5:
                words = (List<MinutesWordModel>)_value;
                break;
            case 6:
                // As with case 5, the list cast does not check elements, so a mismatched element
                // type surfaces only when the list is read.
                subSentences = (List<MinutesWordModel>)_value;
                break;
        }
    }
}
