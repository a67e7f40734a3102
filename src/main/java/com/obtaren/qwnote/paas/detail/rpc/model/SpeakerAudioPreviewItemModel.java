/*
 * One speaker's preview entry holding a speaker id, a nickname and a nested audio clip model, set
 * by decode from indexes 1, 3 and 4.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * 单个人
 */
public final class SpeakerAudioPreviewItemModel implements Decodable {

  // 说话人数字昵称
  @FieldIndex(4)
  public String nickname;

  // 音频信息
  @FieldIndex(3)
  public SpeakerAudioPreviewModel speakerAudio;

  // 说话人id
  @FieldIndex(1)
  public String speakerUid;

  @Override
  public void decode(int index, Object value) {
    // There is no case 2, so a value sent under index 2 is ignored like any other unknown index.
    switch (index) {
      case 1:
        speakerUid = (String) value;
        break;
      case 3:
        speakerAudio = (SpeakerAudioPreviewModel) value;
        break;
      case 4:
        nickname = (String) value;
        break;
      default:
        break;
    }
  }
}
