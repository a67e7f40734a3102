/*
 * User record of a Long uid, a name and a media id, filled by decode from field numbers 1 to 3.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class FlashUserInfo implements Decodable {
   @FieldIndex(1)
   public Long uid;
   @FieldIndex(2)
   public String name;
   @FieldIndex(3)
   public String mediaId;

   @Override
   public void decode(int fieldNumber, Object value) {
      if (fieldNumber != 1) {
         if (fieldNumber != 2) {
            if (fieldNumber == 3) {
               this.mediaId = (String)value;
            }
         } else {
            this.name = (String)value;
         }
      } else {
         // uid here is a Long, unlike the String uid in AvatarInfoModel, so the decoder must
         // supply a Long.
         this.uid = (Long)value;
      }
   }
}
