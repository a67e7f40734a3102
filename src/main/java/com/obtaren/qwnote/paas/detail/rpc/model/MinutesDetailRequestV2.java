/*
 * A request for the minutes detail of one task, named by its numeric taskId and string uuid, plus
 * a business type, a room and three feature switches. Every field is a boxed type, so a field
 * whose index never reaches decode stays null rather than 0 or false.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

public class MinutesDetailRequestV2 implements Decodable {
    /**
     * 任务id
     */
    @FieldIndex(1)
    public Long taskId;
    /**
     * 任务uuid
     */
    @FieldIndex(2)
    public String uuid;
    /**
     * 业务类型
     */
    @FieldIndex(3)
    public Integer bizType;
    /**
     * 房间号
     */
    @FieldIndex(4)
    public String roomId;
    /**
     * 是否是投屏
     */
    @FieldIndex(5)
    public Boolean enableScreen;
    /**
     * 是否开启云会议
     */
    @FieldIndex(6)
    public Boolean enableCloudMeeting;
    /**
     * 是否开启详情tab
     */
    @FieldIndex(7)
    public Boolean enableMinutesDetailTab;

    @Override
    public void decode(int i, Object o) {
        // Each index from 1 to 7 maps to the field annotated with that number. Index 8 or any
        // other value falls to default and changes nothing.
        switch (i) {
            case 1:
                taskId = (Long)o;
                break;
            case 2:
                uuid = (String)o;
                break;
            case 3:
                bizType = (Integer)o;
                break;
            case 4:
                roomId = (String)o;
                break;
            case 5:
                enableScreen = (Boolean)o;
                break;
            case 6:
                enableCloudMeeting = (Boolean)o;
                break;
            case 7:
                enableMinutesDetailTab = (Boolean)o;
                break;
            default:
                break;
        }
    }
}
