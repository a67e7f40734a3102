/*
 * Holds a note event as a subtype string plus the NoteDTO it refers to. decode casts each value
 * into the field with the same @FieldIndex and ignores other indexes.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models;

import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.NoteDTO;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class NoteEventDTO implements Decodable {
    @FieldIndex(1)
    public String subType;
    @FieldIndex(2)
    public NoteDTO note;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                this.subType = (String)value;
                break;
            case 2:
                this.note = (NoteDTO)value;
                break;
            default:
                break;
        }
    }
}
