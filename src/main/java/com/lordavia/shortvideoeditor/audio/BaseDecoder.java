/*
 * Gates two listener callbacks by a bit mask fixed at construction. Subclasses call the protected
 * methods as they decode, and each call reaches the listener only when the listener exists and its
 * flag is set.
 */
package com.lordavia.shortvideoeditor.audio;

/**
 * Hands what a decoder finds to its listener: the audio format once, then the decoded PCM.
 * The flags say which of the two the listener hears.
 */
public abstract class BaseDecoder {
    /**
     * Bits meant to be combined with OR: FLAG_FORMAT | FLAG_DATA is 3, and the listener hears both
     * callbacks.
     */
    public static final int FLAG_FORMAT = 1;
    public static final int FLAG_DATA = 2;

    public interface Listener {
        void onAudioFormat(int sampleRate, int channels, int bytesPerSample, long durationUs);

        void onDecodedData(byte[] data, boolean end);
    }

    private final Listener listener;
    private final int flags;

    protected BaseDecoder(Listener listener, int flags) {
        this.listener = listener;
        this.flags = flags;
    }

    protected void onAudioFormat(int sampleRate, int channels, int bytesPerSample, long durationUs) {
        if (listener != null && (flags & FLAG_FORMAT) != 0) {
            listener.onAudioFormat(sampleRate, channels, bytesPerSample, durationUs);
        }
    }

    protected void onDecodedData(byte[] data, boolean end) {
        // With flags 1 this call is dropped, and only the format reaches the listener.
        if (listener != null && (flags & FLAG_DATA) != 0) {
            listener.onDecodedData(data, end);
        }
    }
}
