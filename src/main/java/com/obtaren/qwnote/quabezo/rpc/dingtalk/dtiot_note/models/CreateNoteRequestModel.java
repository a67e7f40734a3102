/*
 * Holds the fields of a note-creation request, and decode fills them one at a time from
 * index/value pairs.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class CreateNoteRequestModel implements Decodable{

	public CreateNoteRequestModel(){}
	/**
	 * Each FieldIndex number must equal the case label that assigns the field in decode; if the
	 * two diverge, the value goes into another field or is dropped.
	 */
	@FieldIndex(1)
	public String accountId;
	@FieldIndex(2)
	public Integer accountType;
	@FieldIndex(3)
	public Long fid;
	@FieldIndex(4)
	public Long deviceId;
	@FieldIndex(5)
	public Long noteTime;
	@FieldIndex(6)
	public Integer noteType;
	@FieldIndex(7)
	public Integer contentType;
	@FieldIndex(8)
	public String content;
	@FieldIndex(9)
	public Long relativeTime;
	@FieldIndex(10)
	public String requestId;
	@Override
	public void decode(int index, Object value) {
		// Dispatches on the index: decode(3, 42L) sets fid to 42L, and an index outside 1 to 10
		// matches no case and is ignored. A value of the wrong type, such as an Integer for index
		// 3, throws ClassCastException, while null simply clears the field.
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
                this.deviceId = (Long)value;
                break;
            case 5:
                this.noteTime = (Long)value;
                break;
            case 6:
                this.noteType = (Integer)value;
                break;
            case 7:
                this.contentType = (Integer)value;
                break;
            case 8:
                this.content = (String)value;
                break;
            case 9:
                this.relativeTime = (Long)value;
                break;
            case 10:
                this.requestId = (String)value;
                break;
        }
        return;
	}
}
