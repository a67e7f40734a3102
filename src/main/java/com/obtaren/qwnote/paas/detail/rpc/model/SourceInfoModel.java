/*
 * Source reference made of an id and a name, set by decode from indexes 1 and 2.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class SourceInfoModel implements Decodable {

  @FieldIndex(2)
  public String name;

  @FieldIndex(1)
  public String sourceId;

  @Override
  public void decode(int index, Object value) {
    // Index 1 fills sourceId and index 2 fills name, the reverse of their declaration order.
    switch (index) {
      case 1:
        sourceId = (String) value;
        break;
      case 2:
        name = (String) value;
        break;
      default:
        break;
    }
  }
}
