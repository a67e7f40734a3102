/*
 * Rating feedback for one minutes task: who rated, the score and its text, the selected tags and a
 * free-form opinion. decode assigns fields 1 to 7 by index.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.util.List;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * 纪要评分
 */
public final class MinutesFeedbackModel implements Decodable{

    /**
     * 用户id
     */
    @FieldIndex(1)
    public String uid;
    /**
     * 任务id
     */
    @FieldIndex(2)
    public Long taskId;
    /**
     * Unlike the String uid, this uuid is a Long, so a String value at index 3 fails the cast.
     */
    @FieldIndex(3)
    public Long uuid;
    /**
     * 评分
     */
    @FieldIndex(4)
    public Integer score;
    /**
     * 评分文案
     */
    @FieldIndex(5)
    public String scoreText;
    /**
     * 标签
     */
    @FieldIndex(6)
    public List<MinutesFeedbackTagModel> tags;
    /**
     * 评分意见
     */
    @FieldIndex(7)
    public String feedbackDesc;

    @Override
    public void decode(int i, Object o) {
        switch (i) {
            case 1:
                uid = (String) o;
                break;
            case 2:
                taskId = (Long) o;
                break;
            case 3:
                uuid = (Long) o;
                break;
            case 4:
                score = (Integer) o;
                break;
            case 5:
                scoreText = (String) o;
                break;
            case 6:
                // The list is stored as passed. The cast does not check element types, so elements
                // must already be MinutesFeedbackTagModel objects when they are read.
                tags = (List<MinutesFeedbackTagModel>) o;
                break;
            case 7:
                feedbackDesc = (String) o;
                break;
            default:
                break;
        }
    }
}
