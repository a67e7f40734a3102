/*
 * Response carrying one integer code, set by decode only for field number 1; other numbers are
 * ignored.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.Decodable;
import app.codec.FieldIndex;

public class CollectMinutesRspModel implements Decodable {
   @FieldIndex(1)
   public Integer code;

   @Override
   public void decode(int fieldNumber, Object value) {
      if (fieldNumber == 1) {
         this.code = (Integer)value;
      }
   }
}
