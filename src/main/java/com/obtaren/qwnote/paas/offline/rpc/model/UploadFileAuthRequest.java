/*
 * Bundles the upload request data: title, file path, video id, uid, size, scene and whether to
 * push a minutes card. MinutesFileI passes this same model to both createUploadVideo and
 * uploadFinish. decode routes each indexed value to the field with the matching FieldIndex.
 */
package com.obtaren.qwnote.paas.offline.rpc.model;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class UploadFileAuthRequest implements Decodable {

    @FieldIndex(1)
    public String title;

    @FieldIndex(2)
    public String filePath;

    @FieldIndex(3)
    public String videoId;

    @FieldIndex(4)
    public Long uid;

    @FieldIndex(5)
    public Long size;

    @FieldIndex(6)
    public String scene;

    @FieldIndex(7)
    public Boolean pushMinutesCard;

    @Override
    public void decode(int i, Object obj) {
        // Indices outside 1 to 7 match no case and leave the object unchanged. A value of the
        // wrong boxed type, such as an Integer where uid expects a Long, throws
        // ClassCastException.
        switch (i) {
            case 1:
                this.title = (String) obj;
                break;
            case 2:
                this.filePath = (String) obj;
                break;
            case 3:
                this.videoId = (String) obj;
                break;
            case 4:
                this.uid = (Long) obj;
                break;
            case 5:
                this.size = (Long) obj;
                break;
            case 6:
                this.scene = (String) obj;
                break;
            case 7:
                this.pushMinutesCard = (Boolean) obj;
                break;
        }
    }
}
