/*
 * Pulls bytes from the stream through a 64 KiB buffer one frame at a time and turns each frame
 * into doubles. After each input frame it emits every output frame whose time falls up to it, then
 * hands the frame over to previous. The output goes through a BufferedOutputStream that is flushed
 * but not closed, and neither stream is closed.
 */
package com.lordavia.shortvideoeditor.resample;

import com.lordavia.shortvideoeditor.audio.AudioConverter;
import com.lordavia.shortvideoeditor.media.ProgressListener;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Resamples interleaved little-endian PCM (8-bit unsigned or 16-bit signed) from one rate to
 * another by linear interpolation between neighbouring frames, and converts the sample width.
 * The work is done by the constructor, from in to out, for length input bytes or up to the end
 * of the input. attenuation lowers the level in dB; dither and twoPass are accepted for the
 * callers' form, and this resampler does neither.
 */
public class ResampleWriter {
    private final InputStream in;
    private final int inBytesPerSample;
    private final int channels;
    private final byte[] buffer = new byte[64 * 1024];
    private int bufferLength;
    private int bufferPosition;
    private long bytesRead;

    public ResampleWriter(InputStream in, OutputStream out, int inRate, int outRate, int inBytesPerSample, int outBytesPerSample,
                          int channels, long length, double attenuation, int dither, boolean twoPass,
                          ProgressListener listener) throws IOException {
        this.in = in;
        this.inBytesPerSample = inBytesPerSample;
        this.channels = channels;
        // dB to a linear factor: 0 gives 1, and 6 gives about 0.501.
        double gain = Math.pow(10, -attenuation / 20);
        // Input frames per output frame. 44100 to 22050 gives 2, so position moves two input
        // frames per output frame.
        double step = (double) inRate / outRate;
        double[] previous = new double[channels];
        double[] current = new double[channels];
        byte[] frameOut = new byte[channels * outBytesPerSample];
        // position is the time of the next output frame, counted in input frames. frameIndex is
        // the index of the frame just read, starting at -1 so that the first frame becomes 0.
        double position = 0;
        long frameIndex = -1;
        int lastPercent = -1;
        OutputStream output = new BufferedOutputStream(out, buffer.length);
        // A length of zero or less reads to the end. The check only runs between frames, so a
        // frame that starts below length is read whole.
        while ((length <= 0 || bytesRead < length) && readFrame(current)) {
            frameIndex++;
            // Every output frame whose time falls between the previous input frame and this one.
            while (position <= frameIndex) {
                // The first frame has no predecessor, so it is output as is (previous is still
                // zeros). Upsampling with step 0.5: frame 0 outputs its own value; frame 1 outputs
                // at position 0.5 (fraction 0.5, the midpoint) and at 1.0 (fraction 1, the frame
                // itself).
                double fraction = frameIndex == 0 ? 1 : position - (frameIndex - 1);
                for (int c = 0; c < channels; c++) {
                    double value = (previous[c] + (current[c] - previous[c]) * fraction) * gain;
                    writeSample(frameOut, c * outBytesPerSample, value, outBytesPerSample);
                }
                output.write(frameOut);
                position += step;
            }
            // Swapping the arrays reuses them, so readFrame overwrites what was the older frame.
            double[] swap = previous;
            previous = current;
            current = swap;
            if (listener != null && length > 0) {
                // bytesRead counts the input bytes consumed, so this reports 50 once half of
                // length has been read. It reports only when the whole percent changes.
                int percent = (int) (bytesRead * 100 / length);
                if (percent != lastPercent) {
                    listener.onProgress(percent);
                    lastPercent = percent;
                }
            }
        }
        output.flush();
        if (listener != null) {
            listener.onComplete();
        }
    }

    /**
     * The next frame as values in [-1, 1); false at the end of the input.
     */
    private boolean readFrame(double[] frame) throws IOException {
        // If the input ends partway through a frame, the partial frame is dropped.
        for (int c = 0; c < channels; c++) {
            int low = nextByte();
            if (low < 0) {
                return false;
            }
            if (inBytesPerSample == 1) {
                frame[c] = (low - 128) / 128.0;
            } else {
                int high = nextByte();
                if (high < 0) {
                    return false;
                }
                // The low byte comes first in the stream, and dividing by 32768 maps -32768 to
                // -1.0. For 8 bits, 0 becomes -1.0 and 255 becomes about 0.992.
                frame[c] = AudioConverter.bytesToShort((byte) low, (byte) high, false) / 32768.0;
            }
        }
        return true;
    }

    private int nextByte() throws IOException {
        // A read that returns 0 is treated as the end of input, the same as -1.
        if (bufferPosition == bufferLength) {
            bufferLength = in.read(buffer);
            bufferPosition = 0;
            if (bufferLength <= 0) {
                bufferLength = 0;
                return -1;
            }
        }
        bytesRead++;
        return buffer[bufferPosition++] & 0xFF;
    }

    private static void writeSample(byte[] frame, int offset, double value, int bytesPerSample) {
        // Clipped to the largest value that still fits in a 16-bit sample. For 8 bits, -1.0
        // becomes 1 and the top value becomes 255.
        double clipped = Math.max(-1.0, Math.min(value, 32767 / 32768.0));
        if (bytesPerSample == 1) {
            frame[offset] = (byte) (Math.round(clipped * 127) + 128);
        } else {
            byte[] pair = AudioConverter.shortToBytes((short) Math.round(clipped * 32768), false);
            frame[offset] = pair[0];
            frame[offset + 1] = pair[1];
        }
    }
}
