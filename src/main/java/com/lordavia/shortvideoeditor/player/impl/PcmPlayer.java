/*
 * Plays 16-bit PCM held in a ByteBuffer through a streaming AudioTrack, fed by a writer thread
 * that copies from startFrame in chunks of the track's minimum buffer size. It keeps no state code
 * of its own: play, pause and stop read the track's play state, and isRunning is the only signal
 * to the writer. seekTo stops, moves startFrame and restarts if the track was playing. The marker
 * callback stops playback and calls OnFinishedListener.
 */
package com.lordavia.shortvideoeditor.player.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.lordavia.shortvideoeditor.audio.AudioClip;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * PCM音频播放
 */
public class PcmPlayer {
    private ByteBuffer buffer;
    private int sampleRate;
    private int channels;
    /**
     * Frame count of the data; at 2 bytes per sample, totalFrames * 2 * channels bytes are played.
     */
    private int totalFrames;
    /**
     * Frame the next writer starts at; set by seekTo and kept across plays.
     */
    private int startFrame;
    private AudioTrack audioTrack;
    private Thread writerThread;
    /**
     * Cleared by stop so the writer leaves its loop after its current write.
     */
    private boolean isRunning;
    private OnFinishedListener completionListener;

    /**
     * Minimum track buffer in bytes, used both to build the track and as the writer's chunk size.
     */
    int bufferSize;

    public PcmPlayer(ByteBuffer buffer, int sampleRate, int channels, int totalFrames) {
        this.buffer = buffer;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.totalFrames = totalFrames;
        this.startFrame = 0;

        this.bufferSize = AudioTrack.getMinBufferSize(this.sampleRate, this.channels == 1? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT);

        this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, this.sampleRate, this.channels == 1? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT, this.bufferSize, AudioTrack.MODE_STREAM);

        this.audioTrack.setNotificationMarkerPosition(this.totalFrames - 1);
	    this.audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
		    @Override
		    public void onMarkerReached(AudioTrack track) {
			    stop();
			    if (completionListener != null) {
				    completionListener.onFinished();
			    }
		    }

		    @Override
		    public void onPeriodicNotification(AudioTrack track) {
		    }
	    });


        this.writerThread = null;
        this.isRunning = true;
        this.completionListener = null;
    }

    public PcmPlayer(AudioClip audioClip) {
        this(audioClip.getPcmData(), audioClip.getSampleRate(), audioClip.getChannels(), audioClip.getFrameCount());
    }

    public void setCompletionListener(OnFinishedListener listener) {
        this.completionListener = listener;
    }

    public boolean isPlayingState() {
        return audioTrack.getPlayState()==AudioTrack.PLAYSTATE_PLAYING;
    }

    public boolean isPausedState() {
        return audioTrack.getPlayState()==AudioTrack.PLAYSTATE_PAUSED;
    }

    public void play() {
 	    // No-op while playing. A paused track resumes, and its writer goes on where it was.
 	    // Otherwise each call flushes the track and starts a new writer from startFrame.
 	    if(isPlayingState()){
 	    	return;
	    }
	    if(isPausedState()){
		    audioTrack.play();
		    return;
	    }

        this.isRunning = true;
	    audioTrack.flush();
        audioTrack.play();

        writerThread = new Thread() {
            public void run() {
                // The shared buffer's position is the writer's cursor. Example: startFrame 44100
                // with 2 channels starts at byte 176400.
                int startIndex = startFrame * channels * 2;
                ((Buffer) buffer).position(startIndex);

                int fileLength = totalFrames * 2 * channels;
                byte[] buffer_ = new byte[bufferSize];

                while (buffer.position() < fileLength && isRunning) {
                    int length = fileLength - buffer.position();
                    // The last chunk is zero-padded so each write is a full bufferSize, and the
                    // tail plays as silence. Example: 1000 bytes left in a 3528-byte chunk copy
                    // 1000 bytes and leave 2528 zeros.
                    if (length >= buffer_.length) {
                        buffer.get(buffer_);
                    } else {
                        for(int i = length; i < buffer_.length; i ++) {
                        	buffer_[i] = 0;
                        }
                        buffer.get(buffer_, 0, length);
                    }

                    audioTrack.write(buffer_, 0, buffer_.length);
                }
            }
        };

        writerThread.start();
    }

    public void pause() {
        if(isPlayingState()) {
            audioTrack.pause();
        }
    }

    public void stop() {

        // Only a playing or paused track is stopped. isRunning is cleared before the join so the
        // writer loop can end.
        if(!isPlayingState() && !isPausedState()) {
            return;
        }

        this.isRunning = false;
	    //调用暂停->停止->刷新
	    audioTrack.pause();
	    audioTrack.stop();
        if(writerThread != null) {
            try {
                writerThread.join();
            } catch(InterruptedException e) {
            }
            writerThread = null;
        }
	    //刷新数据
	    audioTrack.flush();
    }

    public void release() {
        stop();
        audioTrack.release();
    }

    public void seekTo(int ms){
        boolean playing = isPlayingState();
        stop();
        // Example: 1500 ms at 44100 Hz gives frame 66150. A target past the end is clamped to
        // totalFrames, and a player that was playing restarts through play's flush-and-new-writer
        // path.
        this.startFrame = (int)(ms * (sampleRate / 1000.0));
        if(startFrame > totalFrames) {
            startFrame = totalFrames;
        }

	    audioTrack.setNotificationMarkerPosition(totalFrames - 1 - startFrame);
	    if (playing) {
		    play();
	    }
    }

	/**
	 * 当前播放的位置毫秒
	 * @return
	 */
	public int getPlaybackPosition() {
    	// Frames skipped by the seek plus frames played, converted to ms at the sample rate.
    	return (int) ((startFrame + audioTrack.getPlaybackHeadPosition()) * (1000.0 / sampleRate));
	}

	public interface OnFinishedListener {
        public void onFinished();
    }
}
