/*
 * Decodable, Serializable avatar record of media id, nick and uid, filled through decode by field
 * number.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.io.Serializable;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class AvatarInfoModel implements Decodable, Serializable {
   @FieldIndex(1)
   public String avatarMediaId;
   @FieldIndex(2)
   public String nick;
   @FieldIndex(3)
   public String uid;

   @Override
   public void decode(int fieldNumber, Object value) {
      // Field 1 sets avatarMediaId, 2 sets nick and 3 sets uid. Other numbers are ignored, and a
      // later value for the same number overwrites the earlier one.
      if (fieldNumber != 1) {
         if (fieldNumber != 2) {
            if (fieldNumber == 3) {
               this.uid = (String)value;
            }
         } else {
            this.nick = (String)value;
         }
      } else {
         this.avatarMediaId = (String)value;
      }
   }
}
