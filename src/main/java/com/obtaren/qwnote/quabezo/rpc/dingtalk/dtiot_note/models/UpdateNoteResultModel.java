/*
 * Result of an update with no fields; decode matches no case, so whatever the response holds is
 * discarded.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models;

import app.codec.Decodable;

public final class UpdateNoteResultModel implements Decodable{

	public UpdateNoteResultModel(){}
	@Override
	public void decode(int index, Object value) {
		switch (index) {
        }
        return;
	}
}
