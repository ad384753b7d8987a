package com.lordavia.shortvideoeditor.audio;

import java.nio.ByteBuffer;

/**
 * A copy of a clip's PCM and format, for undo and redo.
 */
public class UndoSnapshot {
    private final int sampleRate;
    private final int channels;
    private final int bytesPerSample;
    private final byte[] pcm;
    private final String sourceName;

    private UndoSnapshot(int sampleRate, int channels, int bytesPerSample, byte[] pcm, String sourceName) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bytesPerSample = bytesPerSample;
        this.pcm = pcm;
        this.sourceName = sourceName;
    }

    /**
     * Copies the first length bytes of pcmData; its position is left as it was.
     */
    public static UndoSnapshot capture(int sampleRate, int channels, int bytesPerSample, ByteBuffer pcmData, int length, String sourceName) {
        byte[] copy = new byte[length];
        ByteBuffer source = pcmData.duplicate();
        source.rewind();
        source.get(copy);
        return new UndoSnapshot(sampleRate, channels, bytesPerSample, copy, sourceName);
    }

    /**
     * A new buffer with the copied bytes, positioned after the last one as the clip keeps its data.
     */
    public ByteBuffer getPcmData() {
        ByteBuffer buffer = ByteBuffer.allocate(pcm.length);
        buffer.put(pcm);
        return buffer;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getBytesPerSample() {
        return bytesPerSample;
    }

    public String getSourceName() {
        return sourceName;
    }
}
