/*
 * A response that pairs a task uuid with its MinutesTaskDetailModelV2. decode fills the field for
 * index 1 or 2 and leaves the other field untouched.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class MinutesDetailByMinuteIdRspModel implements Decodable {

    @FieldIndex(1)
    public String taskUuid;
    @FieldIndex(2)
    public MinutesTaskDetailModelV2 minutesTaskDetail;

    @Override
    public void decode(int i, Object o) {
        // Indexes other than 1 and 2 match no case and are dropped.
        switch (i) {
            case 1:
                taskUuid = (String) o;
                break;
            case 2:
                minutesTaskDetail = (MinutesTaskDetailModelV2) o;
                break;
        }
    }
}
