/*
 * Feedback settings for a task, holding a feedback type, a URL and a tag list, stored by decode
 * under indexes 1, 2 and 3.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.util.List;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class QueryMinutesFeedbackResponseModel implements Decodable {

  @FieldIndex(1)
  public Integer feedbackType;

  @FieldIndex(3)
  public List<MinutesFeedbackTagModel> tags;

  @FieldIndex(2)
  public String url;

  @Override
  public void decode(int index, Object value) {
    switch (index) {
      case 1:
        feedbackType = (Integer) value;
        break;
      case 2:
        url = (String) value;
        break;
      case 3:
        // Only the List type is checked here; its elements are taken as MinutesFeedbackTagModel
        // only when read.
        tags = (List<MinutesFeedbackTagModel>) value;
        break;
      default:
        break;
    }
  }
}
