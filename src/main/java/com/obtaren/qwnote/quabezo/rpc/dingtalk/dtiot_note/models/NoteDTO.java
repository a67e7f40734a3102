/*
 * Describes one note as both the create result and the list result return it. decode fills its
 * thirteen fields from index/value pairs.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models;

import java.util.Map;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class NoteDTO implements Decodable{

	public NoteDTO(){}
	/**
	 * These indexes differ from the request models. Here deviceId is 3 and fid is 6, while
	 * CreateNoteRequestModel uses 4 and 3, so each class's decode must be read on its own.
	 */
	@FieldIndex(1)
	public String accountId;
	@FieldIndex(2)
	public Integer accountType;
	@FieldIndex(3)
	public Long deviceId;
	@FieldIndex(4)
	public String noteId;
	@FieldIndex(5)
	public Long noteTime;
	@FieldIndex(6)
	public Long fid;
	@FieldIndex(7)
	public String fileId;
	@FieldIndex(8)
	public Integer noteType;
	@FieldIndex(9)
	public Integer contentType;
	@FieldIndex(10)
	public String content;
	@FieldIndex(11)
	public Integer state;
	@FieldIndex(12)
	public Long relativeTime;
	
	/**
	 * Decoded from index 13. Because of generic erasure, the cast checks only that the value is a
	 * Map and does not verify the key and value types.
	 */
	@FieldIndex(13)
	public Map<String,String> attributes;
	
	@Override
	public void decode(int index, Object value) {
		// decode(11, 2) sets state to 2; an index of 14 or above matches no case and is dropped.
		switch (index) {
            case 1:
                this.accountId = (String)value;
                break;
            case 2:
                this.accountType = (Integer)value;
                break;
            case 3:
                this.deviceId = (Long)value;
                break;
            case 4:
                this.noteId = (String)value;
                break;
            case 5:
                this.noteTime = (Long)value;
                break;
            case 6:
                this.fid = (Long)value;
                break;
            case 7:
                this.fileId = (String)value;
                break;
            case 8:
                this.noteType = (Integer)value;
                break;
            case 9:
                this.contentType = (Integer)value;
                break;
            case 10:
                this.content = (String)value;
                break;
            case 11:
                this.state = (Integer)value;
                break;
            case 12:
                this.relativeTime = (Long)value;
                break;
            case 13:
            	this.attributes = (Map<String,String>)value;
            	break;
        }
        return;
	}
}
