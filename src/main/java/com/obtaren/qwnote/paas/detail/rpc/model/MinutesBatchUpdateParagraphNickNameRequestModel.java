/*
 * Request to rename the speaker on a set of paragraphs in a task. It carries paragraph ids, task
 * uuid, uid, new nick name, room name, a globalChange string, the current paragraph, a voice-print
 * flag and a nested VoicePrintLabelTargetModel, each filled by decode from field numbers 1 to 9.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import com.obtaren.qwnote.paas.voiceprint.idl.VoicePrintLabelTargetModel;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class MinutesBatchUpdateParagraphNickNameRequestModel implements Decodable {
   @FieldIndex(1)
   public List<ParagraphID> paragraphIDList;
   @FieldIndex(2)
   public String taskUuid;
   @FieldIndex(3)
   public String uid;
   @FieldIndex(4)
   public String nickName;
   @FieldIndex(5)
   public String roomName;
   @FieldIndex(6)
   public String globalChange;
   @FieldIndex(7)
   public ParagraphID currentParagraph;
   @FieldIndex(8)
   public Boolean needVoicePrintLabel;
   @FieldIndex(9)
   public VoicePrintLabelTargetModel qwenExt;

   @Override
   public void decode(int fieldNumber, Object value) {
      // Nested objects in fields 7 and 9 must arrive already decoded to their own types, or the
      // casts throw ClassCastException.
      switch(fieldNumber) {
         case 1:
            this.paragraphIDList = (List<ParagraphID>)value;
            break;
         case 2:
            this.taskUuid = (String)value;
            break;
         case 3:
            this.uid = (String)value;
            break;
         case 4:
            this.nickName = (String)value;
            break;
         case 5:
            this.roomName = (String)value;
            break;
         case 6:
            // globalChange is decoded as a String, not a Boolean.
            this.globalChange = (String)value;
            break;
         case 7:
            this.currentParagraph = (ParagraphID)value;
            break;
         case 8:
            this.needVoicePrintLabel = (Boolean)value;
            break;
         case 9:
            this.qwenExt = (VoicePrintLabelTargetModel)value;
      }
   }
}
