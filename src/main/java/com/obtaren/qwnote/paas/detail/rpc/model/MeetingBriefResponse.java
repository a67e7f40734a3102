/*
 * Meeting brief response with an extraction status, a keypoint list, three lists of
 * CommonLabResultVO items and a summary string, filled by decode from field numbers 1 to 6.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class MeetingBriefResponse implements Decodable {
   @FieldIndex(1)
   public Integer extractStatus;
   @FieldIndex(2)
   public List<SummaryResultVO> keypoints;
   @FieldIndex(3)
   public List<CommonLabResultVO> tingwuActions;
   @FieldIndex(4)
   public List<CommonLabResultVO> tingwuTopics;
   @FieldIndex(5)
   public List<CommonLabResultVO> tingwuKeySentences;
   @FieldIndex(6)
   public String summary;

   @Override
   public void decode(int fieldNumber, Object value) {
      // Fields 3, 4 and 5 share the element type CommonLabResultVO, so a list decoded under the
      // wrong number is not detected here; the list casts are unchecked.
      switch(fieldNumber) {
         case 1:
            this.extractStatus = (Integer)value;
            break;
         case 2:
            this.keypoints = (List<SummaryResultVO>)value;
            break;
         case 3:
            this.tingwuActions = (List<CommonLabResultVO>)value;
            break;
         case 4:
            this.tingwuTopics = (List<CommonLabResultVO>)value;
            break;
         case 5:
            this.tingwuKeySentences = (List<CommonLabResultVO>)value;
            break;
         case 6:
            // Case 6 is last, so the missing break changes nothing.
            this.summary = (String)value;
      }
   }
}
