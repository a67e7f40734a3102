/*
 * Holds one recording entry decoded from an RPC payload: identifiers, owner, type, duration, size,
 * file links, media status and format, live-stream data and dimensions. Fields are filled one at a
 * time through decode, so each one starts as null and stays null if its id never arrives.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.Decodable;
import app.codec.FieldIndex;

/**
 * 录制listModel
 */
public final class MinutesRecordModel implements Decodable {
    @FieldIndex(1)
    public String taskId;	// 任务ID
    @FieldIndex(2)
    public String cloudRecordId;	// 云录制id
    @FieldIndex(3)
    public String owner;	// 录制对应用户id
    @FieldIndex(4)
    public Integer recType;	// 录制类型
    @FieldIndex(5)
    public Long duration;	// 时长
    @FieldIndex(6)
    public Long size;	// 大小
    @FieldIndex(7)
    public String fileUrl;	// 录制文件url
    @FieldIndex(8)
    public Long startTime;	// 开始时间
    @FieldIndex(9)
    public Long endTime;	// 结束时间
    @FieldIndex(10)
    public Long recordId;	// 录制id
    @FieldIndex(11)
    public String mp4FileUrl;	// mp4 视频录制文件url
    @FieldIndex(12)
    public String videoId;	// 视频id
    @FieldIndex(13)
    public Integer mediaStatus;	// 媒体状态
    @FieldIndex(14)
    public Integer videoFormat;	// 录制视频格式
    @FieldIndex(15)
    public String liveUuid;	// 直播uuid
    @FieldIndex(16)
    public Long liveCid;	// 直播cid
    /**
     * Width and height are boxed Long like the other numeric fields, so a missing dimension reads
     * as null rather than 0, and unboxing it without a check throws NullPointerException.
     */
    @FieldIndex(17)
    public Long width;
    @FieldIndex(18)
    public Long height;

    @Override
    public void decode(int _fieldId, Object _value) {
        // Each cast must match the value's runtime type exactly, because boxed types do not widen:
        // an Integer arriving for duration on id 5 throws ClassCastException.
        switch (_fieldId) {
            case 1:
                taskId = (String)_value;
                break;
            case 2:
                cloudRecordId = (String)_value;
                break;
            case 3:
                owner = (String)_value;
                break;
            case 4:
                recType = (Integer)_value;
                break;
            case 5:
                duration = (Long)_value;
                break;
            case 6:
                size = (Long)_value;
                break;
            case 7:
                fileUrl = (String)_value;
                break;
            case 8:
                startTime = (Long)_value;
                break;
            case 9:
                endTime = (Long)_value;
                break;
            case 10:
                recordId = (Long)_value;
                break;
            case 11:
                mp4FileUrl = (String)_value;
                break;
            case 12:
                videoId = (String)_value;
                break;
            case 13:
                mediaStatus = (Integer)_value;
                break;
            case 14:
                videoFormat = (Integer)_value;
                break;
            case 15:
                liveUuid = (String)_value;
                break;
            case 16:
                liveCid = (Long)_value;
                break;
            case 17:
                width = (Long)_value;
                break;
            case 18:
                height = (Long)_value;
                break;
        }
    }
}
