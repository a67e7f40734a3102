/*
 * Wraps the list of per-speaker preview items, decoded from index 1.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.util.List;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * 多个人的所有音频
 */
public final class SpeakerAudioPreviewResponseModel implements Decodable {

  @FieldIndex(1)
  public List<SpeakerAudioPreviewItemModel> speakerList;

  @Override
  public void decode(int index, Object value) {
    // Other indexes are ignored, and the list's element type is not checked when stored.
    if (index == 1) {
      speakerList = (List<SpeakerAudioPreviewItemModel>) value;
    }
  }
}
