/*
 * One transcript paragraph: identity, timestamps, status, author, task and record ids, time range,
 * text, sentences, subtitles, marks, and speaker data including voice print and display info.
 * decode maps indexes 1 to 23 onto the annotated fields, and stores lists and nested models as the
 * objects passed in.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.util.List;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class MinutesParagraphModel implements Decodable {

    /**
     * 段落id
     */
    @FieldIndex(1)
    public Long uuid;

    /**
     * 创建时间
     */
    @FieldIndex(2)
    public Long gmtCreate;

    /**
     * 修改时间
     */
    @FieldIndex(3)
    public Long gmtModified;

    /**
     * 状态
     */
    @FieldIndex(4)
    public Integer status;

    /**
     * 用户
     */
    @FieldIndex(5)
    public String uid;
    /**
     * 昵称
     */
    @FieldIndex(6)
    public String nickName;

    /**
     * 头像信息
     */
    @FieldIndex(7)
    public String avatarUrl;
    /**
     * 任务id
     */
    @FieldIndex(8)
    public Long taskId;
    /**
     * 记录id
     */
    @FieldIndex(9)
    public Long recordId;
    /**
     * 段落开始时间
     */
    @FieldIndex(10)
    public Long startTime;
    /**
     * 段落结束时间
     */
    @FieldIndex(11)
    public Long endTime;
    /**
     * 文本内容
     */
    @FieldIndex(12)
    public String paragraph;
    /**
     * 原始开始时间
     */
    @FieldIndex(13)
    public Long originalStartTime;
    /**
     * 句子列表
     */
    @FieldIndex(14)
    public List<MinutesSentenceModel> content;
    /**
     * 字幕信息
     */
    @FieldIndex(15)
    public List<MinutesSubtitleModel> subtitles;
    /**
     * mark信息
     */
    @FieldIndex(16)
    public List<MinutesMarkModel> mark;
    /**
     * 发言人id
     */
    @FieldIndex(17)
    public String speakerId;
    /**
     * 二级发言人UID
     */
    @FieldIndex(18)
    public Long subSpeakerUid;

    /**
     * 二级发言人昵称
     */
    @FieldIndex(19)
    public String subSpeakerNickname;

    @FieldIndex(20)
    public String subSpeakerId;

    /**
     * This field has no index and decode never writes it, so decoding alone leaves it null. It is
     * not tied to speakerId at index 17.
     */
    public String originalSpeakerId;

    /**
     * 序号
     */
    @FieldIndex(21)
    public Long index;

    /**
     * 声纹信息
     */
    @FieldIndex(22)
    public MinutesVoicePrintSpeakerModel voicePrintSpeakerModel;

    /**
     * 发言人展示信息
     */
    @FieldIndex(23)
    public MinutesSpeakerDisplayModel speakerDisplayModel;

    @Override
    public void decode(int i, Object o) {
        // Every case casts to the declared type; for example, index 21 must be a Long even though
        // Integer indexes such as 4 exist. A mismatch throws ClassCastException, and fields
        // decoded by earlier calls stay set.
        switch (i) {
            case 1:
                uuid = (Long) o;
                break;
            case 2:
                gmtCreate = (Long) o;
                break;
            case 3:
                gmtModified = (Long) o;
                break;
            case 4:
                status = (Integer) o;
                break;
            case 5:
                uid = (String) o;
                break;
            case 6:
                nickName = (String) o;
                break;
            case 7:
                avatarUrl = (String) o;
                break;
            case 8:
                taskId = (Long) o;
                break;
            case 9:
                recordId = (Long) o;
                break;
            case 10:
                startTime = (Long) o;
                break;
            case 11:
                endTime = (Long) o;
                break;
            case 12:
                paragraph = (String) o;
                break;
            case 13:
                // originalStartTime is stored apart from startTime at index 10, and decode never
                // derives one from the other.
                originalStartTime = (Long) o;
                break;
            case 14:
                // content, subtitles and mark hold the passed lists directly, and their element
                // types are not checked here.
                content = (List<MinutesSentenceModel>) o;
                break;
            case 15:
                subtitles = (List<MinutesSubtitleModel>) o;
                break;
            case 16:
                mark = (List<MinutesMarkModel>) o;
                break;
            case 17:
                speakerId = (String) o;
                break;
            case 18:
                subSpeakerUid = (Long) o;
                break;
            case 19:
                subSpeakerNickname = (String) o;
                break;
            case 20:
                subSpeakerId = (String) o;
                break;
            case 21:
                // Index 21 fills index, which is declared after the unindexed originalSpeakerId,
                // so field order in the class does not follow index order.
                index = (Long) o;
                break;
            case 22:
                voicePrintSpeakerModel = (MinutesVoicePrintSpeakerModel) o;
                break;
            case 23:
                speakerDisplayModel = (MinutesSpeakerDisplayModel) o;
                break;
            // Indexes outside 1 to 23 match no case and are ignored.
            default:
                break;
        }
    }
}
