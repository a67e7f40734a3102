/*
 * Decodable result item pairing a string value with integer begin and end times, each set by field
 * number.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class CommonLabResultVO implements Decodable {
   @FieldIndex(1)
   public String value;
   @FieldIndex(2)
   public Integer beginTime;
   @FieldIndex(3)
   public Integer endTime;

   /**
    * The parameter named value shadows the field, so the field must be written as this.value.
    */
   @Override
   public void decode(int fieldNumber, Object value) {
      if (fieldNumber != 1) {
         if (fieldNumber != 2) {
            if (fieldNumber == 3) {
               this.endTime = (Integer)value;
            }
         } else {
            this.beginTime = (Integer)value;
         }
      } else {
         this.value = (String)value;
      }
   }
}
