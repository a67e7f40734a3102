/*
 * Serializable source-link record with a URL, an icon and a description, each filled by decode
 * from field 1, 2 or 3.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.io.Serializable;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class LinkMinutesInfoModel implements Decodable, Serializable {
   @FieldIndex(1)
   public String sourceUrl;
   @FieldIndex(2)
   public String sourceIcon;
   @FieldIndex(3)
   public String sourceDesc;

   @Override
   public void decode(int fieldNumber, Object value) {
      // The nested checks act as a switch; numbers other than 1 to 3 are ignored.
      if (fieldNumber != 1) {
         if (fieldNumber != 2) {
            if (fieldNumber == 3) {
               this.sourceDesc = (String)value;
            }
         } else {
            this.sourceIcon = (String)value;
         }
      } else {
         this.sourceUrl = (String)value;
      }
   }
}
