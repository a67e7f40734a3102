/*
 * Decodable, Serializable record of the texts, URLs, button type and quota context for a commerce
 * wall. decode maps field numbers 1 to 8 onto these fields, and toString prints them all for logs.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.io.Serializable;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class CommerceWallModel implements Decodable, Serializable {
   @FieldIndex(1)
   public String title;
   @FieldIndex(2)
   public String desc;
   @FieldIndex(3)
   public String buttonText;
   @FieldIndex(4)
   public String buttonUrl;
   @FieldIndex(5)
   public String lightPicUrl;
   @FieldIndex(6)
   public String darkPicUrl;
   @FieldIndex(7)
   public Integer buttonType;
   @FieldIndex(8)
   public String quotaContext;

   /**
    * String fields are wrapped in single quotes and buttonType is not; a null prints as null, e.g.
    * title='null'.
    */
   @Override
   public String toString() {
      return "CommerceWallModel{title='"
         + this.title
         + "', desc='"
         + this.desc
         + "', buttonText='"
         + this.buttonText
         + "', buttonUrl='"
         + this.buttonUrl
         + "', lightPicUrl='"
         + this.lightPicUrl
         + "', darkPicUrl='"
         + this.darkPicUrl
         + "', buttonType="
         + this.buttonType
         + ", quotaContext='"
         + this.quotaContext
         + "'}";
   }

   @Override
   public void decode(int fieldNumber, Object value) {
      // Unknown numbers fall through the switch with no effect; each case casts, so a value of the
      // wrong type throws ClassCastException.
      switch(fieldNumber) {
         case 1:
            this.title = (String)value;
            break;
         case 2:
            this.desc = (String)value;
            break;
         case 3:
            this.buttonText = (String)value;
            break;
         case 4:
            this.buttonUrl = (String)value;
            break;
         case 5:
            this.lightPicUrl = (String)value;
            break;
         case 6:
            this.darkPicUrl = (String)value;
            break;
         case 7:
            // buttonType is the only non-String field and needs an Integer value.
            this.buttonType = (Integer)value;
            break;
         case 8:
            this.quotaContext = (String)value;
            break;
      }
   }
}
