/*
 * Extends Robolectric's MediaExtractor shadow and reads its private per-track state through
 * reflection to answer sample-time questions. readSampleData bounds each read to the selected
 * track's maximum input size. getSampleTime turns the read position back into a sample index and
 * multiplies it by sampleDurationUs.
 */
package com.lordavia;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

/**
 * Robolectric's MediaExtractor hands out the bytes of added tracks but no sample times. This one
 * also tells each sample's time, from its index and the track's frame rate (video) or AAC frame
 * length (audio), and marks every sample a key frame. As on a device, a read takes one sample
 * (of the track's KEY_MAX_INPUT_SIZE) at the given offset and leaves the buffer's position and
 * limit around it, and selecting the selected track again is allowed.
 */
@Implements(MediaExtractor.class)
public class TimedMediaExtractor extends ShadowMediaExtractor {

    /**
     * Reads a private int of the superclass, or, for an int array, its entry for the selected
     * track. selectedTrackIndex is a plain int, so resolving it does not recurse.
     */
    private int field(String name, boolean selected) {
        try {
            Field field = ShadowMediaExtractor.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(this);
            if (value instanceof int[]) {
                return ((int[]) value)[selectedTrack()];
            }
            return (int) value;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private int selectedTrack() {
        return field("selectedTrackIndex", false);
    }

    /**
     * Video uses one frame per 1/frame-rate second, so 30 fps gives 33333 us. Otherwise it uses an
     * AAC frame of 1024 samples: 1024 * 1000000 / 44100 = 23219 us at 44.1 kHz. Integer division
     * drops the remainder.
     */
    public static long sampleDurationUs(MediaFormat format) {
        if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            return 1_000_000L / format.getInteger(MediaFormat.KEY_FRAME_RATE);
        }
        return 1024L * 1_000_000L / format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    @Implementation
    @Override
    protected int readSampleData(ByteBuffer buffer, int offset) {
        // With no track selected there is no format, and the read is bounded only by the buffer's
        // capacity.
        MediaFormat format = selectedTrack() < 0 ? null : getTrackFormat(selectedTrack());
        // The duplicate shares the bytes but not position and limit, so the caller's buffer is
        // left as it was if the read fails.
        ByteBuffer sample = buffer.duplicate();
        sample.clear().position(offset);
        if (format != null && format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            sample.limit(Math.min(sample.capacity(), offset + format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)));
        }
        // The slice starts at offset, so the superclass writes there while reading into what it
        // sees as position zero.
        int size = super.readSampleData(sample.slice(), 0);
        if (size >= 0) {
            buffer.clear().position(offset);
            buffer.limit(offset + size);
        }
        return size;
    }

    @Implementation
    protected long getSampleTime() {
        int lastSize = field("trackLastReadSize", true);
        if (lastSize <= 0) {
            // If nothing has been read yet, or the last read returned nothing, the time reported
            // is zero.
            return 0;
        }
        MediaFormat format = getTrackFormat(selectedTrack());
        int sampleSize = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : lastSize;
        int position = field("trackSampleReadPositions", true);
        // Integer division turns the byte position into a sample index. With 1000-byte samples,
        // position 3000 is sample 3, or 99999 us at 30 fps.
        return position / sampleSize * sampleDurationUs(format);
    }

    @Implementation
    @Override
    protected void selectTrack(int index) {
        // The superclass is called only for a different index.
        if (selectedTrack() != index) {
            super.selectTrack(index);
        }
    }

    @Implementation
    protected int getSampleFlags() {
        // Every sample is a sync sample, so seeking and decoding may start anywhere.
        return MediaExtractor.SAMPLE_FLAG_SYNC;
    }
}
