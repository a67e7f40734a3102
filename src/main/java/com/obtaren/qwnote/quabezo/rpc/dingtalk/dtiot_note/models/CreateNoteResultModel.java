/*
 * Wraps the single NoteDTO returned for a created note; decode sets it only when index 1 arrives,
 * and any other index leaves note null.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class CreateNoteResultModel implements Decodable{

	public CreateNoteResultModel(){}
	@FieldIndex(1)
	public NoteDTO note;
	@Override
	public void decode(int index, Object value) {
		switch (index) {
            case 1:
                this.note = (NoteDTO)value;
                break;
        }
        return;
	}
}
