/*
 * Holds an account, a fid, a fileId and a requestId for a note-list query; decode assigns each
 * field from its index.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class QueryNoteListRequestModel implements Decodable{

	public QueryNoteListRequestModel(){}
	@FieldIndex(1)
	public String accountId;
	@FieldIndex(2)
	public Integer accountType;
	@FieldIndex(3)
	public Long fid;
	@FieldIndex(4)
	public String fileId;
	@FieldIndex(5)
	public String requestId;
	@Override
	public void decode(int index, Object value) {
		// fid is index 3 and fileId is 4, so decode(4, "f") sets fileId, and a Long passed at
		// index 4 throws ClassCastException.
		switch (index) {
            case 1:
                this.accountId = (String)value;
                break;
            case 2:
                this.accountType = (Integer)value;
                break;
            case 3:
                this.fid = (Long)value;
                break;
            case 4:
                this.fileId = (String)value;
                break;
            case 5:
                this.requestId = (String)value;
                break;
        }
        return;
	}

}
