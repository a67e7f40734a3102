/*
 * Plain holder for clipping input audio: an input file description plus start and end times, read
 * and written directly through public fields.
 */
package com.android.dingersdk.nativeInterface;

/**
 * AudioClipParam to describe how to clip input audio data
 */
public class AudioClipParam {
    public AudioFileParam audioFileParam; ///< input audio param
    public long startTime;								///< start time
    public long endTime;									///< end time

    public AudioClipParam()
    {
        // The no-argument form allocates its own AudioFileParam, so audioFileParam starts non-null
        // and both times start at 0.
        audioFileParam = new AudioFileParam();
        startTime = 0;
        endTime = 0;
    }

    public AudioClipParam(AudioFileParam param, long start, long end)
    {
        // Stores the given reference itself, so later changes to param show here; null is
        // accepted.
        audioFileParam = param;
        startTime = start;
        endTime = end;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("AudioClipParam{");
        sb.append("audioFileParam=").append(audioFileParam);
        sb.append(", startTime=").append(startTime);
        sb.append(", endTime=").append(endTime);
        sb.append('}');
        return sb.toString();
    }
}
