/*
 * Playback details for one recording: separate PC and mobile URLs for audio and video, duration
 * and size, status fields and audio segments. decode stores each value in the field whose
 * FieldIndex matches the index and ignores any index it does not know.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.util.List;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class QueryPlayInfo implements Decodable {

  @FieldIndex(2)
  public Integer audioProcessStatus;

  /**
   * A list of lists of Long; decode checks only the outer List, so inner lists, their elements and
   * their lengths are not verified on storage.
   */
  @FieldIndex(8)
  public List<List<Long>> audioSegments;

  /**
   * duration (index 1) and durationMicros (index 11) are set independently, and neither is
   * computed from the other.
   */
  @FieldIndex(1)
  public Long duration;

  @FieldIndex(11)
  public Long durationMicros;

  @FieldIndex(7)
  public String message;

  @FieldIndex(4)
  public String mobileAudioUrl;

  @FieldIndex(12)
  public String mobileVideoUrl;

  /**
   * Each of the four media URLs has its own index, so any one may be null while the others are
   * set.
   */
  @FieldIndex(3)
  public String pcAudioUrl;

  @FieldIndex(9)
  public String pcVideoUrl;

  @FieldIndex(5)
  public Long size;

  @FieldIndex(6)
  public Integer statusCode;

  @FieldIndex(10)
  public Integer videoFormat;

  @Override
  public void decode(int index, Object value) {
    switch (index) {
      case 1:
        duration = (Long) value;
        break;
      case 2:
        audioProcessStatus = (Integer) value;
        break;
      case 3:
        pcAudioUrl = (String) value;
        break;
      case 4:
        mobileAudioUrl = (String) value;
        break;
      case 5:
        size = (Long) value;
        break;
      case 6:
        statusCode = (Integer) value;
        break;
      case 7:
        message = (String) value;
        break;
      case 8:
        audioSegments = (List<List<Long>>) value;
        break;
      case 9:
        pcVideoUrl = (String) value;
        break;
      case 10:
        videoFormat = (Integer) value;
        break;
      case 11:
        durationMicros = (Long) value;
        break;
      case 12:
        mobileVideoUrl = (String) value;
        break;
      default:
        break;
    }
  }
}
