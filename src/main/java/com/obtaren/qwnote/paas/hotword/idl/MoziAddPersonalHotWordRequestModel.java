/*
 * Carries a request id and the list of hot words to add. decode puts each value into the field
 * whose FieldIndex equals the given index, and it ignores every other index.
 */
package com.obtaren.qwnote.paas.hotword.idl;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class MoziAddPersonalHotWordRequestModel implements Decodable {

    @FieldIndex(1)
    public String requestId;

    @FieldIndex(2)
    public List<String> hotWordList;

    @Override
    public void decode(int i, Object obj) {
        if (i == 1) {
            this.requestId = (String) obj;
        } else if (i == 2) {
            this.hotWordList = (List) obj;
        }
    }
}
