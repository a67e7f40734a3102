/*
 * Holds the result of adding personal hot words: a numeric code and a cause text. decode sets each
 * one by its index.
 */
package com.obtaren.qwnote.paas.hotword.idl;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class MoziAddPersonalHotWordResultModel implements Decodable {

    @FieldIndex(1)
    public Integer code;

    @FieldIndex(2)
    public String cause;

    @Override
    public void decode(int i, Object obj) {
        if (i == 1) {
            this.code = (Integer) obj;
        } else if (i == 2) {
            this.cause = (String) obj;
        }
    }
}
