/*
 * Empty response whose decode ignores every index and value.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.Decodable;

public final class SubmitMinutesFeedbackResponseModel implements Decodable {

  @Override
  public void decode(int index, Object value) {}
}
