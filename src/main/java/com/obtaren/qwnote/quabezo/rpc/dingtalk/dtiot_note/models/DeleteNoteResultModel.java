/*
 * Result of a delete that carries no fields; decode has no cases, so every index and value is
 * ignored.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models;

import app.codec.Decodable;

public final class DeleteNoteResultModel implements Decodable{

	public DeleteNoteResultModel(){}
	
	@Override
	public void decode(int index, Object value) {
		switch (index) {
        }
        return;
	}
}
