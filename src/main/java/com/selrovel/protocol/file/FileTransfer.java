/*
 * Holds one transfer message: the file id and size, a data block with its offset and length, a
 * name, a modified time and a nested FileSegment range. decode assigns each of these by its
 * @FieldIndex.
 */
package com.selrovel.protocol.file;

import app.codec.Decodable;
import app.codec.FieldIndex;

public class FileTransfer implements Decodable {

    @FieldIndex(1)
    public Long fileId;

    @FieldIndex(2)
    public Long fileSize;

    @FieldIndex(3)
    public byte[] data;

    @FieldIndex(4)
    public Long offset;

    @FieldIndex(5)
    public Long length;

    @FieldIndex(6)
    public String fileName;

    @FieldIndex(7)
    public Long modifiedTime;

    @FieldIndex(8)
    public FileSegment range;


    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                fileId = (Long) value;
                break;
            case 2:
                fileSize = (Long) value;
                break;
            case 3:
                // The byte array is stored by reference, not copied.
                data = (byte[]) value;
                break;
            case 4:
                offset = (Long) value;
                break;
            case 5:
                length = (Long) value;
                break;
            case 6:
                fileName = (String) value;
                break;
            case 7:
                modifiedTime = (Long) value;
                break;
            case 8:
                // The value at index 8 must already be a decoded FileSegment object, not raw
                // bytes; anything else throws ClassCastException.
                range = (FileSegment) value;
                break;
        }
    }
}
