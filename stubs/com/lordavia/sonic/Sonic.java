/*
 * Thin adapter over Debian's libsonic-java (package sonic, /usr/share/java/sonic.jar), which
 * does the time stretching: the calls the editor makes on 16-bit little-endian PCM bytes.
 */
package com.lordavia.sonic;

public class Sonic {
    private final sonic.Sonic sonic;
    private final int channels;

    public Sonic(int sampleRate, int channels) {
        this.sonic = new sonic.Sonic(sampleRate, channels);
        this.channels = channels;
    }

    public void setSpeed(float speed) {
        sonic.setSpeed(speed);
    }

    public void putBytes(byte[] buffer, int length) {
        sonic.writeBytesToStream(buffer, length);
    }

    public int receiveBytes(byte[] buffer, int maxBytes) {
        return sonic.readBytesFromStream(buffer, maxBytes);
    }

    public int availableBytes() {
        return sonic.samplesAvailable() * channels * 2;
    }

    public void flush() {
        sonic.flushStream();
    }

    public void close() {
    }
}
