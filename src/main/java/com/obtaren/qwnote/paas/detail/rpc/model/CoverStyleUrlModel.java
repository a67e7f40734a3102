/*
 * Pair of light and dark URLs, each filled by decode for field 1 or 2.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class CoverStyleUrlModel implements Decodable {
   @FieldIndex(1)
   public String lightUrl;
   @FieldIndex(2)
   public String darkUrl;

   /**
    * Other field numbers leave both URLs untouched.
    */
   @Override
   public void decode(int fieldNumber, Object value) {
      if (fieldNumber != 1) {
         if (fieldNumber == 2) {
            this.darkUrl = (String)value;
         }
      } else {
         this.lightUrl = (String)value;
      }
   }
}
