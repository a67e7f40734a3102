/*
 * Sends a single Long version to getGrayConfig. decode(1, 5L) sets version, while an Integer 5 at
 * index 1 throws ClassCastException because the cast is to Long.
 */
package com.obtaren.qwnote.framework.clientconfig.idl;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class GetGrayConfigReq implements Decodable{

	public GetGrayConfigReq(){}
	@FieldIndex(1)
	public Long version;
	@Override
	public void decode(int index, Object value) {
		switch (index) {
            case 1:
                this.version = (Long)value;
                break;
        }
        return;
	}

}
