/*
 * One speaker audio clip made of a URL with start and end times, set by decode from indexes 1 to
 * 3.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * 单个人单段音频
 */
public final class SpeakerAudioPreviewModel implements Decodable {

  /**
   * startTime and endTime are stored as given; decode does not check that the end comes after the
   * start.
   */
  @FieldIndex(3)
  public Long endTime;

  @FieldIndex(2)
  public Long startTime;

  @FieldIndex(1)
  public String url;

  @Override
  public void decode(int index, Object value) {
    switch (index) {
      case 1:
        url = (String) value;
        break;
      case 2:
        startTime = (Long) value;
        break;
      case 3:
        endTime = (Long) value;
        break;
      default:
        break;
    }
  }
}
