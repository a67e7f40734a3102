/*
 * Carries what createNote needs: the task uuid, a note type and a relative time in milliseconds.
 * decode sets each of these according to its index.
 */
package com.obtaren.qwnote.paas.record.idl;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class MoziCreateNoteReqModel implements Decodable {

    @FieldIndex(1)
    public String taskUuid;

    @FieldIndex(2)
    public Integer type;

    @FieldIndex(3)
    public Long relativeTimeMs;

    @Override
    public void decode(int i, Object obj) {
        if (i == 1) {
            this.taskUuid = (String) obj;
        } else if (i == 2) {
            this.type = (Integer) obj;
        } else if (i == 3) {
            this.relativeTimeMs = (Long) obj;
        }
    }
}
