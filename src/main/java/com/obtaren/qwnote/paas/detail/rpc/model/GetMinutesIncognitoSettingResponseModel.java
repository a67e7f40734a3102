/*
 * Two Boolean incognito flags, filled by decode from fields 1 and 2.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.Decodable;
import app.codec.FieldIndex;

public class GetMinutesIncognitoSettingResponseModel implements Decodable {
   /**
    * A boxed Boolean, so a field the decoder never sends stays null rather than false.
    */
   @FieldIndex(1)
   public Boolean enableIncognitoMode;
   @FieldIndex(2)
   public Boolean enableIncognitoTranscribe;

   @Override
   public void decode(int fieldNumber, Object value) {
      if (fieldNumber != 1) {
         if (fieldNumber == 2) {
            this.enableIncognitoTranscribe = (Boolean)value;
         }
      } else {
         this.enableIncognitoMode = (Boolean)value;
      }
   }
}
