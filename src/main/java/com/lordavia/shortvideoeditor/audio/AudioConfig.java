/*
 * Holds the export formats and options that AudioClip's export takes. AudioEditActivity maps its
 * output format onto ExportFormat by constant name.
 */
package com.lordavia.shortvideoeditor.audio;

/**
 * The formats an edited clip is exported in.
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
}
