/*
 * Holds the two URL strings that getConfig returns, at indexes 1 and 2. decode ignores any other
 * index and throws ClassCastException for a non-String value.
 */
package com.obtaren.qwnote.framework.clientconfig.idl;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class GetClientConfigRsp implements Decodable{

	public GetClientConfigRsp(){}
	@FieldIndex(1)
	public String taobaoBuyUrl;
	@FieldIndex(2)
	public String vocUrl;
	@Override
	public void decode(int index, Object value) {
		switch (index) {
            case 1:
                this.taobaoBuyUrl = (String)value;
                break;
            case 2:
                this.vocUrl = (String)value;
                break;
        }
        return;
	}

}
