/*
 * Holds the answer to createUploadVideo: status code, message, upload address, video id and upload
 * auth. decode sets each field from the value at its FieldIndex.
 */
package com.obtaren.qwnote.paas.offline.rpc.model;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class UploadFileAuthResponse implements Decodable {

    @FieldIndex(1)
    public Integer statusCode;

    @FieldIndex(2)
    public String message;

    @FieldIndex(3)
    public String uploadAddress;

    @FieldIndex(4)
    public String videoId;

    @FieldIndex(5)
    public String uploadAuth;

    @Override
    public void decode(int i, Object obj) {
        // Indices that match no branch are skipped, and nothing else assigns these fields, so any
        // field whose index never arrives stays null.
        if (i == 1) {
            this.statusCode = (Integer) obj;
        } else if (i == 2) {
            this.message = (String) obj;
        } else if (i == 3) {
            this.uploadAddress = (String) obj;
        } else if (i == 4) {
            this.videoId = (String) obj;
        } else if (i == 5) {
            this.uploadAuth = (String) obj;
        }
    }
}
