/*
 * One frame's byte range in a file, with timestamp and flags.
 */
package com.lordavia.shortvideoeditor.media;

/**
 * 帧分片数据
 * */
public class FrameChunk {
    /** 文件偏移位置 */
    public long offset;
    public int size;
    public long timestamp;
    public int flags;
}
