package com.lordavia.shortvideoeditor.audio;

import android.media.AudioFormat;

/**
 * The formats an edited clip is exported in, and the PCM sample encodings.
 */
public class AudioConfig {
    public enum ExportFormat {
        M4A, WAV
    }

    /**
     * Export settings beyond the format; the export uses the clip's own rate and channels.
     */
    public static class ExportOptions {
    }

    public enum SampleEncoding {
        PCM_8BIT(AudioFormat.ENCODING_PCM_8BIT, 1),
        PCM_16BIT(AudioFormat.ENCODING_PCM_16BIT, 2);

        private final int encoding;
        private final int bytesPerSample;

        SampleEncoding(int encoding, int bytesPerSample) {
            this.encoding = encoding;
            this.bytesPerSample = bytesPerSample;
        }

        public int getEncoding() {
            return encoding;
        }

        public int getBytesPerSample() {
            return bytesPerSample;
        }
    }
}
