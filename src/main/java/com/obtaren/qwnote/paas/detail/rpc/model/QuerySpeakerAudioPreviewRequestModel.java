/*
 * Speaker audio preview request naming a minutes task by uuid.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class QuerySpeakerAudioPreviewRequestModel implements Decodable {

  @FieldIndex(1)
  public String uuid;

  @Override
  public void decode(int index, Object value) {
    // Only index 1 is read; every other index is ignored.
    if (index == 1) {
      uuid = (String) value;
    }
  }
}
