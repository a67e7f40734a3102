/*
 * Carries only the task uuid for queryNoteList. decode sets it when the index is 1 and ignores
 * everything else.
 */
package com.obtaren.qwnote.paas.record.idl;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class MoziQueryNoteListReqModel implements Decodable {

    @FieldIndex(1)
    public String taskUuid;

    @Override
    public void decode(int i, Object obj) {
        if (i == 1) {
            this.taskUuid = (String) obj;
        }
    }
}
