/*
 * Download link request carrying a minutes uuid, a subtitle flag and a target language, filled by
 * decode from indexes 1 to 3.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class QueryDownloadUrlRequest implements Decodable {
  @FieldIndex(1)
  public String uuid;

  /**
   * Starts as false, but a null value decoded at index 2 replaces it with null.
   */
  @FieldIndex(2)
  public Boolean needSubTitle = false;

  @FieldIndex(3)
  public String targetLang;

  @Override
  public void decode(int index, Object value) {
    switch (index) {
      case 1:
        uuid = (String) value;
        break;
      case 2:
        needSubTitle = (Boolean) value;
        break;
      case 3:
        targetLang = (String) value;
        break;
      default:
        break;
    }
  }
}
