/*
 * Identifies an existing note by noteId and carries the noteType, contentType and content to
 * store, plus the account and a requestId. decode fills each field from its index.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class UpdateNoteRequestModel implements Decodable{

	public UpdateNoteRequestModel(){}
	@FieldIndex(1)
	public String accountId;
	@FieldIndex(2)
	public Integer accountType;
	@FieldIndex(3)
	public String noteId;
	@FieldIndex(4)
	public Integer noteType;
	@FieldIndex(5)
	public Integer contentType;
	@FieldIndex(6)
	public String content;
	@FieldIndex(7)
	public String requestId;
	@Override
	public void decode(int index, Object value) {
		// Unlike the create request, this one has no deviceId, fid or time fields. Indexes run 1
		// to 7, so decode(6, "text") sets content and decode(8, x) is ignored.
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
                this.noteType = (Integer)value;
                break;
            case 5:
                this.contentType = (Integer)value;
                break;
            case 6:
                this.content = (String)value;
                break;
            case 7:
                this.requestId = (String)value;
                break;
        }
        return;
	}

}
