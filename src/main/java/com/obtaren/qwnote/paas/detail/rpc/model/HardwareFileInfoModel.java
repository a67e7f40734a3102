/*
 * Decodable, Serializable record of an uploaded hardware file, holding ids, device, account and a
 * status string, filled by decode from field numbers 1 to 7.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.io.Serializable;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class HardwareFileInfoModel implements Decodable, Serializable {
   /**
    * Known values for fileStatus. The field itself is a plain String, so decode accepts any value
    * and callers compare it against these constants.
    */
   public static final String FILE_STATUS_NO_COMMERCE_ABILITY = "noCommerceAbility";
   public static final String FILE_STATUS_NO_STORAGE = "noStorage";
   public static final String FILE_STATUS_TRANSCRIPING = "transcriping";
   public static final String FILE_STATUS_UPLOADED = "uploaded";
   public static final String FILE_STATUS_UPLOADING = "uploading";
   @FieldIndex(1)
   public String fileId;
   @FieldIndex(2)
   public String fid;
   @FieldIndex(3)
   public Long deviceId;
   @FieldIndex(4)
   public String accountId;
   @FieldIndex(5)
   public String accountType;
   @FieldIndex(6)
   public String fileStatus;
   @FieldIndex(7)
   public String uploadFailMsg;

   @Override
   public void decode(int fieldNumber, Object value) {
      // Case 7 is last, so its missing break has no effect; unknown numbers leave every field as
      // it was.
      switch(fieldNumber) {
         case 1:
            this.fileId = (String)value;
            break;
         case 2:
            this.fid = (String)value;
            break;
         case 3:
            // deviceId needs a Long value; any other boxed type throws ClassCastException.
            this.deviceId = (Long)value;
            break;
         case 4:
            this.accountId = (String)value;
            break;
         case 5:
            this.accountType = (String)value;
            break;
         case 6:
            this.fileStatus = (String)value;
            break;
         case 7:
            this.uploadFailMsg = (String)value;
      }
   }
}
