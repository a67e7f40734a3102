/*
 * Answers getGrayConfig with a version, a changed flag and a String-to-String map of values, which
 * decode assigns from indexes 1 to 3.
 */
package com.obtaren.qwnote.framework.clientconfig.idl;

import java.util.Map;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class GetGrayConfigRsp implements Decodable{

	public GetGrayConfigRsp(){}
	@FieldIndex(1)
	public Long version;
	@FieldIndex(2)
	public Boolean changed;
	@FieldIndex(3)
	public Map<String,String> values;
	@Override
	public void decode(int index, Object value) {
		switch (index) {
            case 1:
                this.version = (Long)value;
                break;
            case 2:
                this.changed = (Boolean)value;
                break;
            // The cast checks only that the value is a Map; it does not verify the key and value
            // types at this point.
            case 3:
                this.values = (Map<String,String>)value;
                break;
        }
        return;
	}
}
