/*
 * Request naming a task by Long id and string uuid plus two integer type codes, filled by decode
 * from field numbers.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.Decodable;
import app.codec.FieldIndex;

public class DeleteMinutesTaskRequest implements Decodable {
   @FieldIndex(1)
   public Long taskId;
   @FieldIndex(2)
   public String uuid;
   @FieldIndex(3)
   public Integer frontMinutesType;
   @FieldIndex(4)
   public Integer bizType;

   @Override
   public void decode(int fieldNumber, Object value) {
      // The nested checks cover 1 to 4 in order; taskId needs a Long, so an Integer value there
      // throws ClassCastException.
      if (fieldNumber != 1) {
         if (fieldNumber != 2) {
            if (fieldNumber != 3) {
               if (fieldNumber == 4) {
                  this.bizType = (Integer)value;
               }
            } else {
               this.frontMinutesType = (Integer)value;
            }
         } else {
            this.uuid = (String)value;
         }
      } else {
         this.taskId = (Long)value;
      }
   }
}
