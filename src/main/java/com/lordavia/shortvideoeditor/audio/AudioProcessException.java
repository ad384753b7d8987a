/*
 * A checked exception, so callers of the decoder must handle or pass on a failed decode.
 */
package com.lordavia.shortvideoeditor.audio;

/**
 * An audio file that cannot be decoded, converted or mixed.
 */
public class AudioProcessException extends Exception {
    public AudioProcessException(String message) {
        super(message);
    }

    public AudioProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}
