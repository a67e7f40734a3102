/*
 * Holds a byte range with its total, block size and finished flag, each decoded at its
 * @FieldIndex. Unknown indexes are ignored, and a wrong type throws ClassCastException.
 */
package com.selrovel.protocol.file;

import app.codec.Decodable;
import app.codec.FieldIndex;

public class FileSegment implements Decodable {

    @FieldIndex(1)
    public Long start;
    @FieldIndex(2)
    public Long end;
    @FieldIndex(3)
    public Long total;
    @FieldIndex(4)
    public Long chunkSize;
    @FieldIndex(5)
    public Boolean finished;


    @Override
    public void decode(int index, Object value) {
        switch (index) {
            // Fields are set independently in whatever order the indexes arrive, so a partly
            // decoded segment can have only some of them non-null.
            case 1:
                start = (Long) value;
                break;
            case 2:
                end = (Long) value;
                break;
            case 3:
                total = (Long) value;
                break;
            case 4:
                chunkSize = (Long) value;
                break;
            case 5:
                finished = (Boolean) value;
                break;
        }
    }
}
