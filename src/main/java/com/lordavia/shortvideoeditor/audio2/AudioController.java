/*
 * Defines playback of one audio source. The source is either a decodable file set through
 * setDataSource, or raw PCM set through setPcmSource with its channel count, frame size and sample
 * rate. Position updates go to ProgressListener and state changes go to SegmentListener.
 */
package com.lordavia.shortvideoeditor.audio2;

import com.lordavia.shortvideoeditor.player.state.PlayerState;

public interface AudioController {
    interface ProgressListener {
        void onProgress(int position);
    }
    interface SegmentListener { // 句段播放监听
        void onStateChanged(PlayerState state);
    }
    void setProgressListener(ProgressListener progressListener);
    void setStateListener(SegmentListener stateListener);

    void setDataSource(String path);

    void setPcmSource(String path, int channels, int frameSize, int sampleRate);

    void seekTo(int position);
    void start();
    void pause();
    void stop();
    void release();
    boolean isPlaying(); // 是否播放中
    void setVolumes(float leftVolume, float rightVolume);
    int getCurrentPosition();
    int getDuration();

    /**
     * The cap is given in milliseconds.
     */
    void setMaxDuration(int ms);
}
