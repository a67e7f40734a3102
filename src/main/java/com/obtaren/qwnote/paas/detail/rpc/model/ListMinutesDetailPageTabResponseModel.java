/*
 * Response listing detail-page tabs and the id of the tab to select first, filled by decode from
 * fields 1 and 2.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class ListMinutesDetailPageTabResponseModel implements Decodable {
   @FieldIndex(1)
   public List<MinutesDetailPageTabModel> tabInfoList;
   @FieldIndex(2)
   public String defaultSelectTabId;

   @Override
   public void decode(int fieldNumber, Object value) {
      if (fieldNumber != 1) {
         if (fieldNumber == 2) {
            this.defaultSelectTabId = (String)value;
         }
      } else {
         // Unchecked list cast, so element types are not checked here.
         this.tabInfoList = (List<MinutesDetailPageTabModel>)value;
      }
   }
}
