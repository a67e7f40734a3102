/*
 * Wraps the created note as one MinutesNoteDetailModel at index 1. decode casts the value to that
 * type and ignores any other index.
 */
package com.obtaren.qwnote.paas.record.idl;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class MoziCreateNoteRspModel implements Decodable {

    @FieldIndex(1)
    public MinutesNoteDetailModel note;

    @Override
    public void decode(int i, Object obj) {
        if (i == 1) {
            this.note = (MinutesNoteDetailModel) obj;
        }
    }
}
