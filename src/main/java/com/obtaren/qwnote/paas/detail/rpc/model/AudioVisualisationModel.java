/*
 * Decodable holder for a status code, a list of speaker models and a file URL, filled field by
 * field through decode.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class AudioVisualisationModel implements Decodable {
   @FieldIndex(1)
   public Integer extractStatus;
   @FieldIndex(2)
   public List<MinutesSpeakerModel> firstFrameSpeakerAngles;
   @FieldIndex(3)
   public String doaFileUrl;

   @Override
   public void decode(int fieldNumber, Object value) {
      // The nested checks act as a switch on 1, 2 and 3; any other number changes nothing.
      if (fieldNumber != 1) {
         if (fieldNumber != 2) {
            if (fieldNumber == 3) {
               this.doaFileUrl = (String)value;
            }
         } else {
            // The List cast does not check element types.
            this.firstFrameSpeakerAngles = (List)value;
         }
      } else {
         this.extractStatus = (Integer)value;
      }
   }
}
