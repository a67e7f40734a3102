/*
 * Request holding a task UUID and an integer type, each set by decode from its field number.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.Decodable;
import app.codec.FieldIndex;

public class CollectMinutesReqModel implements Decodable {
   @FieldIndex(1)
   public String taskUuid;
   @FieldIndex(2)
   public Integer type;

   @Override
   public void decode(int fieldNumber, Object value) {
      // Only numbers 1 and 2 set anything; others are ignored.
      if (fieldNumber != 1) {
         if (fieldNumber == 2) {
            this.type = (Integer)value;
         }
      } else {
         this.taskUuid = (String)value;
      }
   }
}
