/*
 * Carries an edited paragraph: its id, the speaker's uid, nick and speaker id, a time range, the
 * text, sentence and mark lists, and optional sub-speaker data. Its indexes 1 to 12 differ from
 * MinutesParagraphModel, where speakerId is 17 rather than 9, so values moving between the two
 * must be matched by name, not by index.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.util.List;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class MinutesModifyParagraphModel implements Decodable {

    @FieldIndex(1)
    public Long paragraphId;

    @FieldIndex(2)
    public String uid;

    @FieldIndex(3)
    public String nickName;

    @FieldIndex(4)
    public Long startTime;

    @FieldIndex(5)
    public Long endTime;

    @FieldIndex(6)
    public String paragraph;

    @FieldIndex(7)
    public List<MinutesSentenceModel> content;

    @FieldIndex(8)
    public List<MinutesMarkModel> mark;

    @FieldIndex(9)
    public String speakerId;

    /**
     * subSpeakerUid is a Long while uid is a String, so each index needs its own value type.
     */
    @FieldIndex(10)
    public Long subSpeakerUid;

    @FieldIndex(11)
    public String subSpeakerNickname;

    @FieldIndex(12)
    public String subSpeakerId;

    @Override
    public void decode(int i, Object o) {
        switch (i) {
            case 1:
                paragraphId = (Long) o;
                break;
            case 2:
                uid = (String) o;
                break;
            case 3:
                nickName = (String) o;
                break;
            case 4:
                startTime = (Long) o;
                break;
            case 5:
                endTime = (Long) o;
                break;
            case 6:
                paragraph = (String) o;
                break;
            case 7:
                // Both lists are stored as given, and their element types are checked only when an
                // element is read.
                content = (List<MinutesSentenceModel>) o;
                break;
            case 8:
                mark = (List<MinutesMarkModel>) o;
                break;
            case 9:
                speakerId = (String) o;
                break;
            case 10:
                subSpeakerUid = (Long) o;
                break;
            case 11:
                subSpeakerNickname = (String) o;
                break;
            case 12:
                subSpeakerId = (String) o;
                break;
            // Indexes outside 1 to 12 are ignored.
            default:
                break;
        }
    }
}
