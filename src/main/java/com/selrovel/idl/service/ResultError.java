/*
 * The error a service call answers with: a code, a reason and more info, decoded from fields 1 to 3.
 */
package com.selrovel.idl.service;

import app.codec.Decodable;
import app.codec.FieldIndex;

public class ResultError implements Decodable {
    @FieldIndex(1)
    public String code;
    @FieldIndex(2)
    public String reason;
    @FieldIndex(3)
    public String moreInfo;

    public ResultError() {
    }

    public ResultError(String code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    @Override
    public void decode(int i, Object value) {
        if (i == 1) {
            this.code = (String) value;
        } else if (i == 2) {
            this.reason = (String) value;
        } else if (i == 3) {
            this.moreInfo = (String) value;
        }
    }
}
