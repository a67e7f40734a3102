/*
 * Request carrying a single request id, set by decode only for field number 1.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class GetMarkedSpeakerListRequestModel implements Decodable {
   @FieldIndex(1)
   public String requestId;

   @Override
   public void decode(int fieldNumber, Object value) {
      if (fieldNumber == 1) {
         this.requestId = (String)value;
      }
   }
}
