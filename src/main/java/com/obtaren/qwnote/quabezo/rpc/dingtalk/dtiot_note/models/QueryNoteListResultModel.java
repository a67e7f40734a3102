/*
 * Holds the notes returned by a list query. decode(1, list) stores that same list reference, and
 * the cast checks only that it is a List, not that its elements are NoteDTO.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models;

import java.util.List;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class QueryNoteListResultModel  implements Decodable{

	public QueryNoteListResultModel(){}
	@FieldIndex(1)
	public List<NoteDTO> noteList;
	@Override
	public void decode(int index, Object value) {
		switch (index) {
            case 1:
                this.noteList = (List<NoteDTO>)value;
                break;
        }
        return;
	}
}
