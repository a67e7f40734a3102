/*
 * Feedback query request naming a task by uuid with an AI task type, filled by decode from indexes
 * 1 and 2.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class QueryMinutesFeedbackRequestModel implements Decodable {

  @FieldIndex(2)
  public Integer aiTaskType;

  @FieldIndex(1)
  public String taskUuid;

  @Override
  public void decode(int index, Object value) {
    // Other indexes are ignored; a value of the wrong type throws ClassCastException.
    switch (index) {
      case 1:
        taskUuid = (String) value;
        break;
      case 2:
        aiTaskType = (Integer) value;
        break;
      default:
        break;
    }
  }
}
