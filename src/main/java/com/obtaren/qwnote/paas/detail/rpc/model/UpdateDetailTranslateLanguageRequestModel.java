/*
 * Request that sets the translation language and the bilingual flag for the minutes with the given
 * uuid, filled by decode from indexes 1 to 3.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class UpdateDetailTranslateLanguageRequestModel implements Decodable {
  @FieldIndex(3)
  public Boolean translateEnableBilingual;

  @FieldIndex(2)
  public String translateLanguage;

  @FieldIndex(1)
  public String uuid;

  @Override
  public void decode(int index, Object value) {
    switch (index) {
      case 1:
        uuid = (String) value;
        break;
      case 2:
        translateLanguage = (String) value;
        break;
      case 3:
        // Boxed Boolean: a null value is stored as is, so readers must handle a missing flag.
        translateEnableBilingual = (Boolean) value;
        break;
      default:
        break;
    }
  }
}
