/*
 * Carries the account, the noteId of the note to delete and a requestId, each decoded from
 * index/value pairs.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class DeleteNoteRequestModel implements Decodable{

	public DeleteNoteRequestModel(){}
	
	@FieldIndex(1)
	public String accountId;
	@FieldIndex(2)
	public Integer accountType;
	@FieldIndex(3)
	public String noteId;
	@FieldIndex(4)
	public String requestId;
	@Override
	public void decode(int index, Object value) {
		// Only indexes 1 to 4 are mapped: decode(3, "n1") sets noteId, and a non-String value at
		// index 3 throws ClassCastException.
		switch (index) {
            case 1:
                this.accountId = (String)value;
                break;
            case 2:
                this.accountType = (Integer)value;
                break;
            case 3:
                this.noteId = (String)value;
                break;
            case 4:
                this.requestId = (String)value;
                break;
        }
        return;
	}

}
