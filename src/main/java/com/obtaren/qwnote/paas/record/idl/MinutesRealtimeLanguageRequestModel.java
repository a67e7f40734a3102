/*
 * Carries the request id, the task uuid and a flag for using the new language list when asking for
 * realtime languages. decode assigns each one by its index.
 */
package com.obtaren.qwnote.paas.record.idl;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class MinutesRealtimeLanguageRequestModel implements Decodable {

    @FieldIndex(1)
    public String requestId;

    @FieldIndex(2)
    public String taskUuid;

    @FieldIndex(3)
    public Boolean enableUseNewLanguageList;

    @Override
    public void decode(int i, Object obj) {
        if (i == 1) {
            this.requestId = (String) obj;
        } else if (i == 2) {
            this.taskUuid = (String) obj;
        } else if (i == 3) {
            // Because the flag is a Boolean, it stays null when index 3 is never decoded, so
            // readers must handle null as well as true and false.
            this.enableUseNewLanguageList = (Boolean) obj;
        }
    }
}
