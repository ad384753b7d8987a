package com.lordavia.shortvideoeditor.audio;

/**
 * Told on a Handler's thread about a decode; the decoders take it where a caller has one.
 */
public interface DecodeCallback {
}
