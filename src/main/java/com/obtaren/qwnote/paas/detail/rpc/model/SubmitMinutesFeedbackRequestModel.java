/*
 * Feedback submission for a task holding a uuid, an AI task type, a feedback type, tags, remarks
 * and a share flag, stored by decode under indexes 1, 2 and 4 to 7.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.util.List;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class SubmitMinutesFeedbackRequestModel implements Decodable {

  @FieldIndex(2)
  public Integer aiTaskType;

  @FieldIndex(4)
  public Integer feedbackType;

  @FieldIndex(6)
  public String remarks;

  @FieldIndex(7)
  public Boolean shareChecked;

  @FieldIndex(5)
  public List<MinutesFeedbackTagModel> tags;

  @FieldIndex(1)
  public String taskUuid;

  @Override
  public void decode(int index, Object value) {
    // No case handles index 3, so it falls to default and is ignored.
    switch (index) {
      case 1:
        taskUuid = (String) value;
        break;
      case 2:
        aiTaskType = (Integer) value;
        break;
      case 4:
        feedbackType = (Integer) value;
        break;
      case 5:
        // Unchecked cast: the list is stored without checking that its elements are
        // MinutesFeedbackTagModel.
        tags = (List<MinutesFeedbackTagModel>) value;
        break;
      case 6:
        remarks = (String) value;
        break;
      case 7:
        shareChecked = (Boolean) value;
        break;
      default:
        break;
    }
  }
}
