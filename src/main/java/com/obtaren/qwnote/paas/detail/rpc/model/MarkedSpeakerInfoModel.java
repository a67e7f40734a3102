/*
 * Speaker entry holding display and normalized names, a Long last-used time and a nested audio
 * preview model, filled by decode from field numbers 1 to 4.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class MarkedSpeakerInfoModel implements Decodable {
   @FieldIndex(1)
   public String displayName;
   @FieldIndex(2)
   public String normalizedName;
   @FieldIndex(3)
   public Long lastUsedTime;
   @FieldIndex(4)
   public SpeakerAudioPreviewModel speakerAudio;

   @Override
   public void decode(int fieldNumber, Object value) {
      if (fieldNumber != 1) {
         if (fieldNumber != 2) {
            if (fieldNumber != 3) {
               if (fieldNumber == 4) {
                  // Field 4 must already be a decoded SpeakerAudioPreviewModel object, not raw
                  // data, or the cast throws.
                  this.speakerAudio = (SpeakerAudioPreviewModel)value;
               }
            } else {
               this.lastUsedTime = (Long)value;
            }
         } else {
            this.normalizedName = (String)value;
         }
      } else {
         this.displayName = (String)value;
      }
   }
}
