/*
 * Checked exception that carries an optional message and cause; each of the four constructors
 * passes its arguments unchanged to Exception.
 */
package com.lordavia.shortvideoeditor.media;

/**
 * Codec异常
 */
@SuppressWarnings("serial")
public class CodecException extends Exception {

	public CodecException() {
	}

	public CodecException(String detailMessage) {
		super(detailMessage);
	}

	public CodecException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public CodecException(Throwable throwable) {
		super(throwable);
	}

}
