/*
 * One summary entry holding a value string, begin and end times, a topic and a content list, set
 * by decode from indexes 1 to 5.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.util.List;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class SummaryResultVO implements Decodable {

  @FieldIndex(2)
  public Integer beginTime;

  @FieldIndex(5)
  public List<String> content;

  @FieldIndex(3)
  public Integer endTime;

  @FieldIndex(4)
  public String topic;

  @FieldIndex(1)
  public String value;

  @Override
  public void decode(int index, Object value) {
    switch (index) {
      case 1:
        // The parameter named value hides the field, so this. is required; without it the
        // assignment would only change the parameter.
        this.value = (String) value;
        break;
      case 2:
        beginTime = (Integer) value;
        break;
      case 3:
        endTime = (Integer) value;
        break;
      case 4:
        topic = (String) value;
        break;
      case 5:
        content = (List<String>) value;
        break;
      default:
        break;
    }
  }
}
