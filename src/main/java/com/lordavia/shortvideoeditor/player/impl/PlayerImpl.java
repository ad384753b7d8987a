/*
 * Implements AudioController over one of two back ends chosen by the source call: a MediaPlayer
 * for setDataSource, or an AudioTrackPlayTask for setPcmSource with an explicit PCM format. Each
 * public call branches on that choice. On the MediaPlayer path this class keeps the state and
 * reports every change itself; on the PCM path most reports come from the task, which gets the
 * same SegmentListener. A ProgressHandler polls the position during playback and passes it to the
 * ProgressListener about once a second. A source method must be called first, since it creates the
 * back end.
 */
package com.lordavia.shortvideoeditor.player.impl;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.lordavia.core.service.Logger;
import com.lordavia.shortvideoeditor.audio2.AudioController;
import com.lordavia.shortvideoeditor.player.state.PlayerState;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * 封装系统提供的MediaPlayer播放器和AudioTrack Java 底层播放的播放器
 */

public class PlayerImpl implements AudioController {

    protected static final int PROGRESS_MESSAGE = 1;
    private MediaPlayer mediaPlayer;
    private String sourcePath;
    private boolean useAudioTrack = false;
    private PlayerState state;
    private AudioController.SegmentListener listener;
    private AudioController.ProgressListener progressListener;
    private AudioTrackPlayTask audioTrackTask;

    /**
     * Built with the object, so it runs on the looper of the thread that constructs this player.
     */
    private Handler handler = new ProgressHandler(PlayerImpl.this);

    private int channels;
    private int frameSize;
    private int sampleRate;
    /**
     * Seek target stored while the MediaPlayer is not yet prepared. onPrepared always seeks to it,
     * so the default 0 starts at the beginning.
     */
    private int pendingSeekMs = 0;

    @Override
    public void setDataSource(String path) {
        prepareSource(path, false);
    }

    @Override
    public void setPcmSource(String path, int channels, int frameSize, int sampleRate) {
        // The format is stored before prepareSource, because initPlayer passes it to the new task.
        this.channels = channels;
        this.frameSize = frameSize;
        this.sampleRate = sampleRate;
        prepareSource(path, true);

    }

    /**
     * 初始化音源数据
     *
     * @param path
     * @param useAudioTrack 是否初始化AudioTrack 播放器
     */
    private void prepareSource(String path, boolean useAudioTrack) {
        // Each call starts a fresh IDLE state and creates a new back end.
        this.sourcePath = path;
        this.useAudioTrack = useAudioTrack;
        state = new PlayerState();
        initPlayer();
    }

    /**
     * 播放器状态监听器
     *
     * @param listener
     */
    @Override
    public void setStateListener(SegmentListener listener) {
        this.listener = listener;
        // The task exists only in PCM mode; passing the listener on lets the task's own reports
        // reach it.
        if (usesAudioTrack()) {
            audioTrackTask.setListener(listener);
        }
    }

    @Override
    public void start() {
        // The pending tick is dropped before a new one is sent, so only one chain of progress
        // ticks runs, in either mode.
        if (handler.hasMessages(PROGRESS_MESSAGE)) {
            handler.removeMessages(PROGRESS_MESSAGE);
        }
        handler.sendEmptyMessage(PROGRESS_MESSAGE);
        if (usesAudioTrack()) {
            // The task reports its own states; this wrapper's state lets a later stop() through.
            audioTrackTask.play();
            state.setState(PlayerState.PLAYING);
        } else {

            // After stop, a MediaPlayer must be prepared again before start. This uses the
            // synchronous prepare, and a failure is only logged.
            if (state.getState() == PlayerState.STOPPED) {
                try {
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    Logger.error("start() mediaPlayer.prepare() error", e);
                }
            }

            mediaPlayer.start();
            state.setState(PlayerState.PLAYING);
            notifyStateChanged();
        }
    }

    @Override
    public void stop() {
        // Repeated stops return early. In PCM mode the wrapper also reports STOPPED, so the
        // listener can hear STOPPED from both the task and this wrapper.
        if (state.getState() == PlayerState.STOPPED) {
            return;
        }

        if (usesAudioTrack()) {
            audioTrackTask.stop();
        } else {
            mediaPlayer.stop();
        }
        state.setState(PlayerState.STOPPED);
        notifyStateChanged();
    }

    @Override
    public void release() {
        // The back end is dropped after release; isPlaying and the progress handler check for null
        // and treat this as not playing.
        if (usesAudioTrack()) {
            audioTrackTask.release();
            audioTrackTask = null;
        } else {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void pause() {
        // In PCM mode the wrapper state stays PLAYING and the task reports PAUSED; no wrapper
        // report runs, so progress ticks are not cancelled here. A MediaPlayer is paused only from
        // a prepared-range state.
        if (usesAudioTrack()) {
            audioTrackTask.pause();
        } else {
            if (isPreparedState()) {
                mediaPlayer.pause();
                state.setState(PlayerState.PAUSED);
                notifyStateChanged();
            }
        }

    }

    @Override
    public boolean isPlaying() {
        if (usesAudioTrack()) {
            if (audioTrackTask == null) {
                return false;
            }
            return audioTrackTask.isPlaying();
        } else {
            if (mediaPlayer == null) {
                return false;
            }
            if (isPreparedState()) {
                return mediaPlayer.isPlaying();
            }
        }
        return false;
    }

    @Override
    public int getCurrentPosition() {
        if (usesAudioTrack()) {
            return audioTrackTask.getPlaybackPosition();
        } else {
            return mediaPlayer.getCurrentPosition();
        }
    }

    @Override
    public int getDuration() {
        if (usesAudioTrack()) {
            return audioTrackTask.getDurationMs();//the duration, in milliseconds
        } else {
            return mediaPlayer.getDuration();
        }
    }

    @Override
    public void setMaxDuration(int time) {
        // Takes the same paths as seekTo and uses the value as a seek position.
        if (usesAudioTrack()) {
            audioTrackTask.seekTo(time);
        } else {
            if (isPreparedState()) {
                mediaPlayer.seekTo(time);
            } else {
                this.pendingSeekMs = time;
            }
        }
    }

    @Override
    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
        // Clearing the listener also cancels the pending tick. Setting one does not start ticks;
        // start does.
        if (this.progressListener == null && handler.hasMessages(PROGRESS_MESSAGE)) {
            handler.removeMessages(PROGRESS_MESSAGE);
        }
    }

    @Override
    public void seekTo(int time) {
        Logger.debug("seekTo :" + time);
        if (usesAudioTrack()) {
            audioTrackTask.seekTo(time);
        } else {
            if (isPreparedState()) {
                mediaPlayer.seekTo(time);
            } else {
                this.pendingSeekMs = time;
            }
        }
    }

    @Override
    public void setVolumes(float left, float right) {
        if (usesAudioTrack()) {
            audioTrackTask.setVolume(left, right);
        } else {
            if (isPreparedState()) {
                mediaPlayer.setVolume(left, right);
            }
        }

    }

    private void initPlayer() {
        if (usesAudioTrack()) {
            audioTrackTask = new AudioTrackPlayTask(sourcePath, channels, frameSize, sampleRate);
            audioTrackTask.setListener(listener);
        } else {
            initMediaPlayer();
        }
    }

    /**
     * prepareAsync returns at once, so the state is INITIALIZED until onPrepared sets PREPARED and
     * applies the stored seek. Until then isPreparedState is false, so seeks wait in pendingSeekMs
     * and pause and volume calls are dropped.
     */
    private void initMediaPlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(sourcePath);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    PlayerImpl.this.state.setState(PlayerState.PREPARED);
                    mp.getDuration();
                    mp.seekTo(pendingSeekMs);
                    notifyStateChanged();
                }
            });
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    PlayerImpl.this.state.setState(PlayerState.COMPLETED);
                    notifyStateChanged();
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    state.setState(PlayerState.ERROR);
                    notifyStateChanged();
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // onCompletion.
                    return true;
                }
            });

            mediaPlayer.prepareAsync();
            state.setState(PlayerState.INITIALIZED);
            notifyStateChanged();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean usesAudioTrack() {

        return useAudioTrack;
    }

    private boolean isPreparedState() {
        // Counts PREPARED, PLAYING and PAUSED (codes 2 to 4). COMPLETED, ERROR and STOPPED are
        // numbered above that range and do not count.
        return state.getState() >= PlayerState.PREPARED && state.getState() < PlayerState.COMPLETED;
    }

    private void notifyStateChanged() {

        // COMPLETED, ERROR and PAUSED end the progress chain. STOPPED is not among them, so ticks
        // continue after a stop.
        if ((state.getState() == PlayerState.COMPLETED || state.getState() == PlayerState.ERROR || state.getState() == PlayerState.PAUSED) && handler.hasMessages(PROGRESS_MESSAGE)) {
            handler.removeMessages(PROGRESS_MESSAGE);
        }
        if (listener != null) {
            // The listener receives a copy tagged with this wrapper as its source, delivered
            // synchronously on the caller's thread.
            PlayerState snapshot = new PlayerState(state);
            snapshot.setSource(this);
            listener.onStateChanged(snapshot);
        }
    }


    /**
     * Holds the player through a weak reference, so queued messages do not keep it reachable. The
     * chain ends without rescheduling once the player, its listener or its back end is gone.
     */
    private static class ProgressHandler extends Handler {
        private WeakReference<PlayerImpl> owner;

        public ProgressHandler(PlayerImpl player) {
            owner = new WeakReference<PlayerImpl>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            // 实现progressListener回调
            if (msg.what == PROGRESS_MESSAGE) {
                if (owner.get() == null) {
                    return;
                }

                PlayerImpl player = owner.get();
                if (player.progressListener == null) {
                    return;
                }

                int currentPosition;
                if (player.usesAudioTrack()) {
                    if (player.audioTrackTask == null) {
                        return;
                    }
                    currentPosition = player.audioTrackTask.getPlaybackPosition();
                } else {
                    if (player.mediaPlayer == null) {
                        return;
                    }
                    currentPosition = player.mediaPlayer.getCurrentPosition();
                }

                player.progressListener.onProgress(currentPosition);
                // Aims the next tick at the next whole second of playback. Example: at 2300 ms the
                // next tick comes in 700 ms, and at 3000 ms it comes in 1000 ms.
                this.sendEmptyMessageDelayed(PROGRESS_MESSAGE, 1000 - currentPosition % 1000);
            }
        }
    }
}
