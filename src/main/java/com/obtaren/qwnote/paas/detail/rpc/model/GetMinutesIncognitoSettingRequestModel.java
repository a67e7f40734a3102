/*
 * Request carrying one uuid, set by decode only when the field number is 1.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.Decodable;
import app.codec.FieldIndex;

public class GetMinutesIncognitoSettingRequestModel implements Decodable {
   @FieldIndex(1)
   public String uuid;

   @Override
   public void decode(int fieldNumber, Object value) {
      if (fieldNumber == 1) {
         this.uuid = (String)value;
      }
   }
}
