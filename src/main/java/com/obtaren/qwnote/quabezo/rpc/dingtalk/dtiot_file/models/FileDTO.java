/*
 * Describes one stored file, including its owner account and creator, device, storage ids, type
 * and checksum, optional minutes, timing, group, state, attributes, keywords, size and location.
 * decode sets the field whose @FieldIndex equals index by casting the value to that field's type,
 * so indexes 1 to 24 must arrive with exactly those types. Nested values such as minutes and
 * location come in already decoded, and any index outside 1 to 24 is ignored. A field that is
 * never sent stays null.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models;

import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.LocationDTO;

import java.util.List;
import java.util.Map;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class FileDTO implements Decodable {
    @FieldIndex(1)
    public String fileId;
    @FieldIndex(2)
    public Integer accountType;
    @FieldIndex(3)
    public String accountId;
    @FieldIndex(4)
    public String creatorUid;
    @FieldIndex(5)
    public String fileName;
    @FieldIndex(6)
    public Long deviceId;
    @FieldIndex(7)
    public String spaceId;
    @FieldIndex(8)
    public String dentryUuid;
    @FieldIndex(9)
    public String fileType;
    @FieldIndex(10)
    public Integer source;
    @FieldIndex(11)
    public String md5;
    @FieldIndex(12)
    public MinutesDTO minutes;
    @FieldIndex(13)
    public Long createTime;
    @FieldIndex(14)
    public Long updateTime;
    @FieldIndex(15)
    public Long groupId;
    @FieldIndex(16)
    public Integer state;
    @FieldIndex(17)
    public Map<String, String> attributes;

    // 文件的关键词
    @FieldIndex(18)
    public List<String> keywords;

    @FieldIndex(19)
    public Long duration;

    @FieldIndex(20)
    public Long fileSize;

    @FieldIndex(21)
    public Boolean canPlayFromServer;

    @FieldIndex(22)
    public Long recycleTime;

    @FieldIndex(23)
    public String userName;

    // 文件的位置信息
    @FieldIndex(24)
    public LocationDTO location;

    @Override
    public void decode(int index, Object value) {
        // Every case is a plain cast, so the decoder must hand over Integer, Long, String,
        // Boolean, Map, List or nested DTO values exactly as the fields are typed. For example, a
        // boxed Integer for a Long field throws ClassCastException.
        switch (index) {
            case 1:
                this.fileId = (String)value;
                break;
            case 2:
                this.accountType = (Integer)value;
                break;
            case 3:
                this.accountId = (String)value;
                break;
            case 4:
                this.creatorUid = (String)value;
                break;
            case 5:
                this.fileName = (String)value;
                break;
            case 6:
                this.deviceId = (Long)value;
                break;
            case 7:
                this.spaceId = (String)value;
                break;
            case 8:
                this.dentryUuid = (String)value;
                break;
            case 9:
                this.fileType = (String)value;
                break;
            case 10:
                this.source = (Integer)value;
                break;
            case 11:
                this.md5 = (String)value;
                break;
            case 12:
                this.minutes = (MinutesDTO)value;
                break;
            case 13:
                this.createTime = (Long)value;
                break;
            case 14:
                this.updateTime = (Long)value;
                break;
            case 15:
                this.groupId = (Long)value;
                break;
            case 16:
                this.state = (Integer)value;
                break;
            // The Map and List casts for indexes 17 and 18 are unchecked, so mismatched entry
            // types are not caught here and only fail when an entry is read.
            case 17:
                this.attributes = (Map<String, String>)value;
                break;
            case 18:
                this.keywords = (List<String>)value;
                break;
            case 19:
                this.duration = (Long)value;
                break;
            case 20:
                this.fileSize = (Long)value;
                break;
            // canPlayFromServer is a boxed Boolean, so a missing value leaves null rather than
            // false.
            case 21:
                this.canPlayFromServer = (Boolean)value;
                break;
            case 22:
                this.recycleTime = (Long)value;
                break;
            case 23:
                this.userName = (String)value;
                break;
            // Index 24 ends the switch without a break or a default, and any index past it simply
            // matches no case.
            case 24:
                this.location = (LocationDTO)value;
        }
    }
}
