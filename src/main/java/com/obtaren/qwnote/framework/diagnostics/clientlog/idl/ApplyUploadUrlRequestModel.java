/*
 * Requests an upload location for client logs, identified by a commandId and bounded by start and
 * end times in milliseconds.
 */
package com.obtaren.qwnote.framework.diagnostics.clientlog.idl;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class ApplyUploadUrlRequestModel implements Decodable{

	public ApplyUploadUrlRequestModel(){}
	@FieldIndex(1)
	public String commandId;

	@FieldIndex(2)
	public Long logStartTimeMs;

	@FieldIndex(3)
	public Long logEndTimeMs;

	@Override
	public void decode(int index, Object value) {
		switch (index) {
            case 1:
                this.commandId = (String)value;
                break;
            case 2:
                // Converting through Number accepts either an Integer or a Long, so decode(2,
                // 1000) stores 1000L; null leaves the field null instead of failing.
                this.logStartTimeMs = value == null ? null : ((Number)value).longValue();
                break;
            case 3:
                this.logEndTimeMs = value == null ? null : ((Number)value).longValue();
                break;
        }
        return;
	}
}
