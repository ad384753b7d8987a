/*
 * Four overloads cover a path or a file descriptor, each with or without a skip and duration
 * bound. The descriptor forms also take the byte offset and length of the source within the
 * descriptor. Failures surface as AudioProcessException.
 */
package com.lordavia.shortvideoeditor.audio;

import java.io.FileDescriptor;

/**
 * Decodes the audio of a file, or of a part of a file descriptor, to a raw PCM file. A skip and a
 * useful duration in microseconds bound the decoded span; a negative useful duration means up to
 * the end.
 */
public interface AudioDecoder {
    void decode(String srcFilePath, String parsedFilePath) throws AudioProcessException;

    void decode(String srcFilePath, String parsedFilePath, long skipDuration, long usefulDuration) throws AudioProcessException;

    void decode(FileDescriptor srcFileFd, String parsedFilePath, long offset, long length) throws AudioProcessException;

    void decode(FileDescriptor srcFileFd, String parsedFilePath, long skipDuration, long usefulDuration, long offset, long length) throws AudioProcessException;
}
