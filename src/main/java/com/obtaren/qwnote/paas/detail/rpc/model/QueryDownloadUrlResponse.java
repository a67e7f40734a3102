/*
 * Response holding an export URL and a live-task flag, set by decode from indexes 1 and 2.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class QueryDownloadUrlResponse implements Decodable {

  @FieldIndex(1)
  public String exportUrl;

  /**
   * Primitive field: a null value at index 2 throws NullPointerException on unboxing, and if never
   * decoded it stays false.
   */
  @FieldIndex(2)
  public boolean isLiveTask;

  @Override
  public void decode(int index, Object value) {
    switch (index) {
      case 1:
        exportUrl = (String) value;
        break;
      case 2:
        isLiveTask = (Boolean) value;
        break;
      default:
        break;
    }
  }
}
