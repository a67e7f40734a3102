/*
 * Returns the details needed to upload a log: an endpoint, a bucket and an objectKey; an
 * accessKeyId, accessKeySecret and securityToken; an expiry time in milliseconds; and a logId.
 * decode fills these from indexes 1 to 8.
 */
package com.obtaren.qwnote.framework.diagnostics.clientlog.idl;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class ApplyUploadUrlResultModel implements Decodable{

	public ApplyUploadUrlResultModel(){}
	@FieldIndex(1)
	public String endpoint;

	@FieldIndex(2)
	public String bucket;

	@FieldIndex(3)
	public String objectKey;

	@FieldIndex(4)
	public String accessKeyId;

	@FieldIndex(5)
	public String accessKeySecret;

	@FieldIndex(6)
	public String securityToken;

	/**
	 * Stored as a Long even when sent as an Integer, because decode converts through Number; a
	 * value of 1700 becomes 1700L.
	 */
	@FieldIndex(7)
	public Long expiresAtMs;

	@FieldIndex(8)
	public String logId;

	@Override
	public void decode(int index, Object value) {
		switch (index) {
            case 1:
                this.endpoint = (String)value;
                break;
            case 2:
                this.bucket = (String)value;
                break;
            case 3:
                this.objectKey = (String)value;
                break;
            case 4:
                this.accessKeyId = (String)value;
                break;
            case 5:
                this.accessKeySecret = (String)value;
                break;
            case 6:
                this.securityToken = (String)value;
                break;
            case 7:
                this.expiresAtMs = ((Number)value).longValue();
                break;
            case 8:
                this.logId = (String)value;
                break;
        }
        return;
	}

}
