/*
 * Response holding a list of MarkedSpeakerInfoModel, set by decode for field 1.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class GetMarkedSpeakerListResponseModel implements Decodable {
   @FieldIndex(1)
   public List<MarkedSpeakerInfoModel> speakerList;

   @Override
   public void decode(int fieldNumber, Object value) {
      if (fieldNumber == 1) {
         // Unchecked cast, so element types are not verified until items are read.
         this.speakerList = (List<MarkedSpeakerInfoModel>)value;
      }
   }
}
