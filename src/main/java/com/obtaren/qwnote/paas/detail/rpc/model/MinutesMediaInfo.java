/*
 * Media attached to a task: its type, play and cover urls, width, height, duration, size and an
 * AudioVisualisationModel. decode assigns each by index 1 to 9.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class MinutesMediaInfo implements Decodable {
    /**
     * 任务uuid
     */
    @FieldIndex(1)
    public String taskUuid;
    /**
     * 媒体类型
     */
    @FieldIndex(2)
    public String type;

    @FieldIndex(3)
    public String playUrl;

    @FieldIndex(4)
    public String coverUrl;

    /**
     * Dimensions, duration and size are Long, so an Integer passed for these indexes fails the
     * cast.
     */
    @FieldIndex(5)
    public Long width;

    @FieldIndex(6)
    public Long height;

    @FieldIndex(7)
    public Long duration;

    @FieldIndex(8)
    public AudioVisualisationModel audioVisualisationModel;

    @FieldIndex(9)
    public Long size;

    @Override
    public void decode(int i, Object o) {
        switch (i) {
            case 1:
                taskUuid = (String) o;
                break;
            case 2:
                type = (String) o;
                break;
            case 3:
                playUrl = (String) o;
                break;
            case 4:
                coverUrl = (String) o;
                break;
            case 5:
                width = (Long) o;
                break;
            case 6:
                height = (Long) o;
                break;
            case 7:
                duration = (Long) o;
                break;
            case 8:
                // The nested model is taken as an already built object; it is not decoded field by
                // field here.
                audioVisualisationModel = (AudioVisualisationModel) o;
                break;
            case 9:
                size = (Long) o;
                break;
            // Other indexes have no effect.
            default:
                break;
        }
    }
}
