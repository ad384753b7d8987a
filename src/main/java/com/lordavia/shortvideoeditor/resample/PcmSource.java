/*
 * Serves the bytes from index 0 up to a given length of a ByteBuffer as an InputStream, without
 * moving the caller's position or limit.
 */
package com.lordavia.shortvideoeditor.resample;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * The first length bytes of a PCM buffer, read as a stream.
 */
public class PcmSource extends InputStream {
    private final ByteBuffer data;

    public PcmSource(ByteBuffer pcm, int length) {
        // duplicate shares the bytes but keeps its own position and limit. limit throws if length
        // is larger than the capacity.
        data = pcm.duplicate();
        data.rewind();
        data.limit(length);
    }

    @Override
    public int read() {
        // The mask turns bytes into 0 to 255, which leaves -1 free to mean the end of the data.
        return data.hasRemaining() ? data.get() & 0xFF : -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        if (!data.hasRemaining()) {
            return -1;
        }
        int count = Math.min(length, data.remaining());
        data.get(buffer, offset, count);
        return count;
    }
}
