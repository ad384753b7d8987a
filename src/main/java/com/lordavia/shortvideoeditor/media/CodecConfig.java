package com.lordavia.shortvideoeditor.media;

import android.media.MediaCodecInfo;

/**
 * 编码器配置
 */
public class CodecConfig {
    /**
     * H.264 Advanced Video
     */
    public final static String AVC_MIME_TYPE = "video/avc";
    /**
     * AAC Audio (aka MPEG-4 Audio)
     */
    public static final String AAC_MIME_TYPE = "audio/mp4a-latm";
    /**
     * 音频比特率
     */
    public final static int AUDIO_BIT_RATE = 128 * 1024;
    /**
     * 视频比特率。
     */
    public final static int BIT_RATE = 8000000;
    /**
     * 视频帧率。
     */
    public final static int FRAME_RATE = 25;
    /**
     * 关键帧间隔。
     */
    public final static int I_FRAME_INTERVAL = 10;
    /**
     * 音频通道数量。
     */
    public final static int AUDIO_CHANNELS = 2;
    /**
     * Color format.
     */
    public final static int COLOR_FORMAT_SURFACE = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
}
