/*
 * Plays a raw PCM file through a streaming AudioTrack, fed by a background writer thread, and
 * reports each state change to a SegmentListener on the main thread. The constructor measures the
 * file, derives its duration and builds the track. play starts the track and a writer that skips
 * to seekFrame and copies the file in buffer-sized chunks. pause and stop act on the track at once
 * and reach the writer through the volatile isPaused and isStopped flags and pauseLock; stop joins
 * the writer before flushing. The one PlayerState is changed both by the caller's thread and by
 * the writer.
 */
package com.lordavia.shortvideoeditor.player.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.lordavia.common.MyApp;
import com.lordavia.core.service.Logger;
import com.lordavia.shortvideoeditor.audio2.AudioConfig;
import com.lordavia.shortvideoeditor.audio2.AudioController;
import com.lordavia.shortvideoeditor.audio.AudioConverter;
import com.lordavia.shortvideoeditor.player.state.PlayerState;

import java.io.File;
import java.io.FileInputStream;

/**
 * AudioTrack 播放器
 */
public class AudioTrackPlayTask {

    /**
     * Format of the PCM data; the constructor replaces these defaults when the file exists.
     * frameSize is the byte count of one channel's sample, since the duration and skip formulas
     * multiply it by the channel count.
     */
    private int channelCount = 2;
    private int frameSize = 1;
    private int sampleRate = 44100;
    /**
     * AudioTrack 实例
     */
    private AudioTrack audioTrack;
    /**
     * 音频文件路径
     */
    private String filePath;
    /**
     * Set by startWriterThread, then joined and cleared by stop.
     */
    private Thread writerThread;
    /**
     * 播放是否停止
     */
    private volatile boolean isStopped = false;
    /**
     * 播放暂停
     */
    private volatile boolean isPaused = false;

    private final Object lock = new Object();
    /**
     * Guards the pause handshake: the writer waits on it while isPaused is set, and play and stop
     * clear the flag and call notifyAll under it.
     */
    private final Object pauseLock = new Object(); //暂停锁

    /**
     * 播放是否释放
     */
    private volatile boolean isReleased = false;

    /**
     * 写入线程是否正在运行
     */
    private boolean isWriting = false;

    /**
     * 开始播放的帧索引
     */
    private int seekFrame = 0;

    /**
     * 读取文件的buffer
     */
    private byte[] buffer = new byte[1600];
    /**
     * Length of the file in milliseconds, computed once in the constructor; stays 0 when the file
     * is missing.
     */
    private int durationMs;

    /**
     * Set by setListener. While it is null, notifyStateChanged posts nothing, so the ERROR and
     * INITIALIZED reports made from the constructor never reach a listener.
     */
    private AudioController.SegmentListener listener;
    /**
     * Current state, written by caller threads and by the writer thread.
     */
    private PlayerState state;
    /**
     * File size in bytes, cast to int.
     */
    private int fileLength;
    //开启seek 时的帧偏移量
    private long pendingSeek = -1;

    /**
     * A null or missing path leaves the task in ERROR with no AudioTrack, so play returns at once.
     */
    public AudioTrackPlayTask(String path, int channels, int frameSize, int sampleRate) {

        if (path != null && new File(path).exists()) {
            fileLength = (int) new File(path).length();
            this.state = new PlayerState();
        } else {
            this.state = new PlayerState();
            state.setState(PlayerState.ERROR);
            notifyStateChanged();
            return;
        }

        filePath = path;
        channelCount = channels;
        this.frameSize = frameSize;
        this.sampleRate = sampleRate;
        // Duration from the byte count. Example: 352800 bytes, frameSize 2, 2 channels and 44100 Hz
        // give 352800/(2*2)*1000/44100 = 2000 ms.
        durationMs = (int) (fileLength / (frameSize * channels) * 1000.0 / this.sampleRate);
        initialize();
    }

    /**
     * Builds a 16-bit streaming track at the configured rate, mono for one channel and stereo for
     * any other count, with a buffer size from AudioConfig, then reports INITIALIZED.
     */
    public void initialize() {

        // 获取缓冲区大小
        int bufferSizeInBytes = AudioConfig.getBufferSize(sampleRate, AudioConverter.PcmFormat.PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes, AudioTrack.MODE_STREAM);
        audioTrack.setNotificationMarkerPosition(fileLength - 1);
        // When the playback head reaches the marker, the task stops (reporting STOPPED if it was
        // playing or paused) and then, only when a listener is set, reports COMPLETED.
        audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack track) {
                stop();
                if (listener != null) {
                    state.setState(PlayerState.COMPLETED);
                    notifyStateChanged();
                }
            }

            @Override
            public void onPeriodicNotification(AudioTrack audioTrack) {
            }
        });
        audioTrack.setStereoVolume(1f, 1f);
        state.setState(PlayerState.INITIALIZED);
        notifyStateChanged();
    }

    /**
     * 播放器暂停
     */
    public void pause() {
        Log.d("AudioTrackPlayTask", "pause");
        // Only a PLAYING task pauses. The flag is set before the track pauses, so the writer
        // blocks at its next chunk instead of writing more.
        if (state.getState() == PlayerState.PLAYING) {
            isPaused = true;
            audioTrack.pause();

            state.setState(PlayerState.PAUSED);
            notifyStateChanged();
        }

    }

    /**
     * Clearing isStopped first keeps a new writer loop from exiting at once. INITIALIZED,
     * COMPLETED and ERROR fall through to the last branch, as IDLE does. Without a track (no
     * source file, or released) there is nothing to play.
     */
    public void play() {
        this.isStopped = false;
        if (audioTrack == null) {
            return;
        }
        if (state.getState() == PlayerState.STATE_IDLE) {
            startPlayback();
        } else if (state.getState() == PlayerState.STOPPED) {
            // After stop, the track is stopped and flushed and seekFrame holds the start point, so
            // a new writer reopens the file and skips to it.
            audioTrack.play();
            startWriterThread();
        } else if (state.getState() == PlayerState.PAUSED) {
            // Resume the track before waking the writer, so written data goes to a playing track.
            // The flag is cleared under the lock, so a writer that has not reached its wait yet
            // does not wait at all.
            audioTrack.play();
            synchronized (pauseLock) {
                isPaused = false;
                pauseLock.notifyAll();
            }
            state.setState(PlayerState.PLAYING);
            notifyStateChanged();
        } else {
            startPlayback();
        }

    }

    private void startPlayback() {
        Log.d("AudioTrackPlayTask", "play");
        audioTrack.play();
        startWriterThread();
    }

    /**
     * Does nothing unless PLAYING or PAUSED. The writer is joined before flush, so no chunk is
     * written after the track's data is cleared. The writer itself also reports STOPPED on its way
     * out.
     */
    public void stop() {

        if (!isPlaying() && state.getState() != PlayerState.PAUSED) {
            return;
        }
        Log.d("AudioTrackPlayTask", "stop");
        isStopped = true;
        // A paused writer is woken, so it sees the stop and the join below returns.
        synchronized (pauseLock) {
            isPaused = false;
            pauseLock.notifyAll();
        }
        audioTrack.pause();
        audioTrack.stop();
        if (writerThread != null) {
            try {
                // No timeout: this returns once the writer loop sees isStopped after its current
                // read or write.
                writerThread.join();
            } catch (InterruptedException e) {
            }
            writerThread = null;
        }
        audioTrack.flush();
        state.setState(PlayerState.STOPPED);
        notifyStateChanged();
    }

    public void release() {
        Log.d("AudioTrackPlayTask", "release");
        // stop ends the writer first, so no write reaches the released track.
        stop();
        audioTrack.release();
    }

    public boolean isPlaying() {
        return state.getState() == PlayerState.PLAYING;
    }

    public void setListener(AudioController.SegmentListener listener) {
        this.listener = listener;
    }

    public int getDurationMs() {
        return durationMs;
    }

    /**
     * 当前播放的位置毫秒
     *
     * @return
     */
    public int getPlaybackPosition() {
        // Adds the frames skipped by a seek to the frames the track reports as played, then
        // converts to ms. Example: seekFrame 44100 and head 22050 at 44100 Hz give 66150 *
        // 1000/44100 = 1500 ms.
        return (int) ((seekFrame + audioTrack.getPlaybackHeadPosition()) * (1000.0 / sampleRate));
    }

    /**
     * 播放跳到时间 单位毫秒
     *
     * @param ms
     */
    public void seekTo(int ms) {
        // The playing flag is read before stop leaves the state STOPPED, so play then takes its
        // STOPPED branch and starts a new writer at the new frame. Example: 1500 ms at 44100 Hz
        // gives seekFrame 66150.
        boolean playing = isPlaying();
        stop();
        this.seekFrame = (int) (ms * (sampleRate / 1000.0));
        if (seekFrame > fileLength) {
            seekFrame = fileLength;
        }
        audioTrack.setNotificationMarkerPosition(fileLength  - 1 - seekFrame);
        if (playing) {
            play();
        }
    }

    /**
     * 左右声道的音量大小
     *
     * @param left
     * @param right
     */
    public void setVolume(float left, float right) {
        // From API 21 the single-value setVolume applies left to both channels and right is
        // unused; older releases set each channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioTrack.setVolume(left);
        } else {
            audioTrack.setStereoVolume(left, right);
        }
    }


    /**
     * The writer reports PLAYING once the file is open and skipped, then checks the stop and pause
     * flags before writing each chunk. On exit it closes the file, reports STOPPED or COMPLETED,
     * and resets seekFrame to 0, so the next start begins at the file's start unless seekTo sets
     * it again.
     */
    public void startWriterThread() {
        if (isWriting) {
            return;
        }

        writerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                isWriting = true;
                File f = new File(filePath);
                System.out.println(f.length());
                try {
                    FileInputStream fis = new FileInputStream(f);
                    //根据seek的帧跳过指定的字节数
                    int skip = seekFrame * frameSize * channelCount;
                    // Example: seekFrame 44100 with frameSize 2 and 2 channels skips 176400 bytes.
                    fis.skip(skip);
                    // 直到读完整个文件
                    //Stream an entire file
                    int length;
                    state.setState(PlayerState.PLAYING);
                    notifyStateChanged();
                    // The loop ends at end of file (read gives -1) or through the flag checks; a
                    // chunk already read when a stop is seen is dropped.
                    while ((length = fis.read(buffer)) >= 0) {
                        if (isStopped || isReleased) {
                            break;
                        }

                        if (isPaused) {//暂停
                            Logger.debug(" syncPaused.wait()");

                            // play() or stop() clears the flag under this lock; play() reports
                            // PLAYING again.
                            synchronized (pauseLock) {
                                while (isPaused) {
                                    pauseLock.wait();
                                }
                            }

                            Logger.debug(" syncPaused.notify()");
                        }

                        if (pendingSeek > 0) {
                            pendingSeek = -1;
                        }

                        Logger.debug("write pcm data");
                        // In stream mode this write blocks until the track has room, which paces
                        // the loop to playback speed.
                        audioTrack.write(buffer, 0, length);
                    }
                    Logger.debug("write data end lenght:" + length + ",isStop:" + isStopped + ",isRelease:" + isReleased);

                    // isStopped is checked first, so a stop takes precedence over release. On a
                    // natural end the track is stopped so its queued data plays out.
                    if (isStopped) {
                        fis.close();
                        state.setState(PlayerState.STOPPED);
                    } else if (isReleased) {
                        fis.close();
                        audioTrack.release();
                        audioTrack = null;
                        state.setState(PlayerState.COMPLETED);
                    } else {//播放完成
                        fis.close();
                        audioTrack.stop();
                        state.setState(PlayerState.COMPLETED);
                    }
                    seekFrame = 0;
                    notifyStateChanged();

                } catch (Exception e) {
                    // Any failure here ends in ERROR; finally clears isWriting so a later start
                    // can create a new writer.
                    android.util.Log.w("LordaViaMediaPlayer", e);
                    state.setState(PlayerState.ERROR);
                    notifyStateChanged();
                } finally {
                    isWriting = false;
                }


            }
        });


        writerThread.start();
    }

    /**
     * The copy is taken when the posted runnable runs on the main thread, so two quick changes can
     * both report the later state.
     */
    private void notifyStateChanged() {
        if (listener != null) {
            MyApp.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onStateChanged(new PlayerState(state));
                }
            });
        }
    }

}
