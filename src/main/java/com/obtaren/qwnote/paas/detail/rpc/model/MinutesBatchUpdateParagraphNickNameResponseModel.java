/*
 * Response to the batch rename, holding an integer status, a MinutesSpeakerDisplayModel and a
 * voice-print setting URL, filled by decode from fields 1 to 3.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class MinutesBatchUpdateParagraphNickNameResponseModel implements Decodable {
   @FieldIndex(1)
   public Integer statusCode;
   @FieldIndex(2)
   public MinutesSpeakerDisplayModel newDisplayModel;
   @FieldIndex(3)
   public String voicePrintSettingUrl;

   @Override
   public void decode(int fieldNumber, Object value) {
      // The nested checks act as a switch on 1 to 3; other numbers leave the fields null.
      if (fieldNumber != 1) {
         if (fieldNumber != 2) {
            if (fieldNumber == 3) {
               this.voicePrintSettingUrl = (String)value;
            }
         } else {
            this.newDisplayModel = (MinutesSpeakerDisplayModel)value;
         }
      } else {
         this.statusCode = (Integer)value;
      }
   }
}
