/*
 * Holds shared audio constants and sizes a mono recording buffer. The result is the larger of
 * AudioRecord's minimum buffer and one 100 ms chunk, rounded up to a whole number of 160-sample
 * frames.
 */
package com.lordavia.shortvideoeditor.audio2;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.lordavia.shortvideoeditor.audio.AudioConverter;

import java.nio.ByteOrder;

public class AudioConfig {
    public static final int MS_PER_SECOND = 1000;
    public static final int CHANNELS_MONO = 1;
    public static final int CHANNELS_STEREO = 2;
    public static final int SAMPLES_PER_FRAME = 160;
    public static final int FRAME_UNIT = 100;
    public static final int SAMPLE_RATE = 44100;
    /**
     * Taken from the platform's native byte order at class load; it is not final.
     */
    public static boolean IS_BIG_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;

    public static int getBufferSize(int sampleRate, AudioConverter.PcmFormat encoding) {
        int minBufferSiz = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, encoding.getEncoding());
        // MS_PER_SECOND / FRAME_UNIT is 10, so this is a tenth of a second of mono samples; at
        // 44100 Hz with 2-byte samples that is 8820 bytes.
        int bufferSize = sampleRate * encoding.getSampleBytes() / (MS_PER_SECOND / FRAME_UNIT);
        if (minBufferSiz > bufferSize) {
            // If getMinBufferSize returns a negative error code, it loses this comparison and the
            // computed size is kept.
            bufferSize = minBufferSiz;
        }

        int frameSize = encoding.getSampleBytes();
        int targetSize = bufferSize / frameSize;

        // 向上对齐到 SAMPLES_PER_FRAME 的整数倍
        int mod = targetSize % SAMPLES_PER_FRAME;
        if (mod != 0) {
            // Example: 8820 bytes is 4410 samples, and 4410 % 160 is 90, so 70 samples are added,
            // giving 4480 samples, which is 8960 bytes.
            targetSize += SAMPLES_PER_FRAME - mod;
            bufferSize = targetSize * frameSize;
        }

        return bufferSize;
    }
}
