/*
 * Uses the same paging fields as MinutesParagraphRequestModel at indexes 1 to 6. It adds the
 * source and target languages at 7 and 8, which moves taskUuid from index 7 to index 9. decode
 * sets the fields by these indexes.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class MinutesParagraphTranslateRequestModel implements Decodable {

    @FieldIndex(1)
    public Long taskId;

    @FieldIndex(2)
    public Long startTime;

    @FieldIndex(3)
    public Long uuid;

    @FieldIndex(4)
    public Integer direction;

    @FieldIndex(5)
    public Integer pageSize;

    @FieldIndex(6)
    public String creator;

    @FieldIndex(7)
    public String sourceLang;

    @FieldIndex(8)
    public String targetLang;

    @FieldIndex(9)
    public String taskUuid;

    @Override
    public String toString() {
        // Prints startTime, uuid, direction, sourceLang, targetLang and taskUuid, and leaves out
        // taskId, pageSize and creator. For startTime 0, uuid 7, direction 2, sourceLang en,
        // targetLang zh and taskUuid t1, the result is
        // MinutesParagraphTranslateRequestModel{startTime=0, uuid=7, direction=2, sourceLang='en',
        // targetLang='zh', taskUuid='t1'}.
        return "MinutesParagraphTranslateRequestModel{"
                + "startTime="
                + startTime + ", uuid="
                + uuid + ", direction="
                + direction + ", sourceLang='"
                + sourceLang + '\'' + ", targetLang='"
                + targetLang + '\'' + ", taskUuid='"
                + taskUuid + '\'' + '}';
    }

    @Override
    public void decode(int i, Object o) {
        switch (i) {
            case 1:
                taskId = (Long) o;
                break;
            case 2:
                startTime = (Long) o;
                break;
            case 3:
                uuid = (Long) o;
                break;
            case 4:
                direction = (Integer) o;
                break;
            case 5:
                pageSize = (Integer) o;
                break;
            case 6:
                creator = (String) o;
                break;
            case 7:
                sourceLang = (String) o;
                break;
            case 8:
                targetLang = (String) o;
                break;
            case 9:
                // taskUuid is index 9 here but 7 in the plain request, so index 7 means sourceLang
                // in this model and taskUuid in the other.
                taskUuid = (String) o;
                break;
            default:
                break;
        }
    }
}
