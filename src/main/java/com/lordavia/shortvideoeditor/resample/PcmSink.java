/*
 * Collects bytes written through the OutputStream interface into a ByteBuffer and grows that
 * buffer whenever a write would not fit, so callers read the result from getBuffer once writing is
 * done.
 */
package com.lordavia.shortvideoeditor.resample;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * PCM written as a stream into a buffer that grows as needed.
 */
public class PcmSink extends OutputStream {
    private ByteBuffer buffer;

    public PcmSink(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Grows to twice the capacity, or to exactly what the write needs if that is more: capacity 4,
     * position 3 and count 5 give max(8, 8) = 8. flip then put copies bytes 0 to position, so the
     * new buffer carries on from where the old one stopped.
     */
    private void ensureRoom(int count) {
        if (buffer.remaining() < count) {
            ByteBuffer larger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + count));
            buffer.flip();
            larger.put(buffer);
            buffer = larger;
        }
    }

    @Override
    public void write(int b) {
        ensureRoom(1);
        buffer.put((byte) b);
    }

    @Override
    public void write(byte[] data, int offset, int length) {
        ensureRoom(length);
        buffer.put(data, offset, length);
    }

    /**
     * The written PCM, positioned after its last byte.
     */
    public ByteBuffer getBuffer() {
        // Once ensureRoom has grown the buffer, this is a different object from the one passed to
        // the constructor.
        return buffer;
    }
}
