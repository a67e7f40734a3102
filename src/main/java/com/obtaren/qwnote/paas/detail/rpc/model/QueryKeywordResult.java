/*
 * Keyword query result with a generation status, the keyword list, a status code and a message,
 * each set by decode from its own index.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.util.List;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class QueryKeywordResult implements Decodable {

  @FieldIndex(1)
  public Integer genKeywordsStatus;

  @FieldIndex(2)
  public List<String> keywords;

  /**
   * message is declared above statusCode but uses index 4, while statusCode uses 3.
   */
  @FieldIndex(4)
  public String message;

  @FieldIndex(3)
  public Integer statusCode;

  @Override
  public void decode(int index, Object value) {
    switch (index) {
      case 1:
        genKeywordsStatus = (Integer) value;
        break;
      case 2:
        // Unchecked cast: the strings inside the list are not verified until read.
        keywords = (List<String>) value;
        break;
      case 3:
        statusCode = (Integer) value;
        break;
      case 4:
        message = (String) value;
        break;
      default:
        break;
    }
  }
}
