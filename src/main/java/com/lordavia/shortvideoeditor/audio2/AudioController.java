package com.lordavia.shortvideoeditor.audio2;

import com.lordavia.shortvideoeditor.player.state.PlayerState;

/**
 * Controls playback and recording over audio segments. Progress and segment callbacks are set
 * through the two listener setters.
 */
public interface AudioController {
    interface ProgressListener {
        void onProgress(int position);
    }
    interface SegmentListener { // 句段播放监听
        void onSegmentSelected(PlayerState state);
    }
    void setProgressListener(ProgressListener mPlayerProgressListener);
    void setSegmentListener(SegmentListener segmentListener);

    void setOutputPath(String path);

    void addSegment(String path,  int startTime, int endTime, int layer);

    void seekTo(int position);
    /**
     * The name start2 is part of the interface, so implementations must use it as it stands.
     */
    void start2();
    void pause();
    void stop();
    void release();
    boolean isRecording(); // 是否录制中
    void setVolumes(float leftVolume, float rightVolume);
    int getCurrentPosition();
    int getDuration();

    void setMaxDuration(int ms);
}
