// Stand-in for the card's native SDK: the format of an audio file opened with QuabezoAudioTools.openAudioFile.
package com.android.dingersdk.nativeInterface;

public class AudioFileAttr {
    public int inputSampleRate;
    public int channels;
    public int depthBit;
}
