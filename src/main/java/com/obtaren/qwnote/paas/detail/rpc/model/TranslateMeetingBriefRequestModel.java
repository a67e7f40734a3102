/*
 * Meeting brief translation request holding a minutes uuid, source and target languages and a
 * summary key, filled by decode from indexes 1 to 4.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class TranslateMeetingBriefRequestModel implements Decodable {

  @FieldIndex(2)
  public String sourceLang;

  @FieldIndex(4)
  public String summaryKey;

  @FieldIndex(3)
  public String targetLang;

  @FieldIndex(1)
  public String uuid;

  @Override
  public void decode(int index, Object value) {
    // Language values are stored as raw strings with no checks, and unknown indexes are ignored.
    switch (index) {
      case 1:
        uuid = (String) value;
        break;
      case 2:
        sourceLang = (String) value;
        break;
      case 3:
        targetLang = (String) value;
        break;
      case 4:
        summaryKey = (String) value;
        break;
      default:
        break;
    }
  }
}
