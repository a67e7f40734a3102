/*
 * Holds a file event made of a subtype, the affected FileDTO list and a minutesChange flag. decode
 * sets each of these by its @FieldIndex.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models;

import java.util.List;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class FileEventDTO implements Decodable {
    @FieldIndex(1)
    public String subType;
    @FieldIndex(2)
    public List<FileDTO> files;
    /**
     * minutesChange is a primitive, so it reads false until index 3 is decoded.
     */
    @FieldIndex(3)
    public boolean minutesChange;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                subType = (String)value;
                break;
            case 2:
                files = (List<FileDTO>)value;
                break;
            case 3:
                minutesChange = (Boolean)value;
            default:
                break;
        }
    }
}
