/*
 * Builds an MP4 whose video and audio are the input's compressed samples played forward, backward,
 * or in both orders one after the other, with no decoding. The constructor opens one
 * MediaExtractor and the MediaMuxer, and it adds the output tracks. For each track, export copies
 * every sample into a temp file and records its size and flags. It then reads the file back in the
 * chosen order and stamps evenly spaced timestamps, reversing by walking a byte offset backwards
 * with the recorded sizes. Video is done fully before audio, and each extraction unselects its
 * track so the one shared extractor then yields only the next track's samples.
 */
package com.lordavia.shortvideoeditor.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.lordavia.common.MyApp;
import com.lordavia.common.StorageDirs;
import com.lordavia.core.service.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class VideoLooper {

    /**
     * Used as the AAC profile when the source audio format has no KEY_AAC_PROFILE entry.
     */
    private static final int DEFAULT_AAC_PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    /**
     * 131072 bit/s, set only on the format built for an audio track after the first one.
     */
    private static final int AUDIO_BITRATE = 1024 * 128;
    public static final int MODE_FORWARD = 1;
    public static final int MODE_REVERSE = 2;
    /**
     * The two ping-pong modes play the clip twice, so the output sample count and duration double.
     */
    public static final int MODE_REVERSE_THEN_FORWARD = 3;
    public static final int MODE_FORWARD_THEN_REVERSE = 4;

    MediaExtractor videoExtractor;
    MediaMuxer muxer;
    int outVideoTrack = -1;
    int outAudioTrack = -1;
    int videoTrack = 0;
    int audioTrack = 0;
    /**
     * Taken from KEY_MAX_INPUT_SIZE and used to size the read buffers; a missing key makes
     * getInteger throw, so the catch skips addTrack for that track.
     */
    int videoMaxInputSize = 0;
    int audioMaxInputSize = 0;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private String videoMime;
    private String audioMime;
    private int aacProfile;

    private boolean audioEnabled = true;
    MediaExtractor audioExtractor;

    /**
     * export doubles this for ping-pong modes, and the extract methods halve it again to get a
     * single pass.
     */
    long videoDurationUs;
    long audioDurationUs;

    private int mode;
    /**
     * Sample sizes and flags, in file order; a non-empty list makes the extract methods return it
     * without reading again.
     */
    private List<MediaCodec.BufferInfo> videoSamples = new ArrayList<>();
    private List<MediaCodec.BufferInfo> audioSamples = new ArrayList<>();

    private ProgressListener listener;
    private String inputPath;

    /**
     * Tracks and the orientation hint are set here because MediaMuxer accepts them only before
     * start, which export calls.
     */
    public VideoLooper(int mode, String input, String output, ProgressListener listener) throws IOException {
        this.mode = mode;
        this.inputPath = input;
        this.listener = listener;
        videoExtractor = new MediaExtractor();
        videoExtractor.setDataSource(input);
        muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        configureTracks(1);
    }

    /**
     * speed scales KEY_FRAME_RATE, defaulting to 30 when absent, so speed 2 turns 30 into 60; the
     * constructor passes 1, so the rate is left unchanged.
     */
    private void configureTracks(double speed) {
        for (int i = 0; i < videoExtractor.getTrackCount(); i++) {
            try {
                MediaFormat format = videoExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    // Every video track is added to the muxer, but these fields keep only the last
                    // video track's index, format and duration.
                    videoTrack = i;
                    videoMime = mime;
                    videoFormat = format;
                    int width = format.getInteger(MediaFormat.KEY_WIDTH);
                    int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    videoMaxInputSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    videoDurationUs = format.getLong(MediaFormat.KEY_DURATION);
                    // Rotation goes to the muxer as its orientation hint, and is zeroed in the
                    // format handed to the muxer.
                    if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                        muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION));
                    }
                    format.setInteger(MediaFormat.KEY_ROTATION, 0);
                    if (speed != 1) {
                        int frameRate = format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
                        format.setInteger(MediaFormat.KEY_FRAME_RATE, (int) (frameRate * speed));
                    }
                    outVideoTrack = muxer.addTrack(format);
                } else if (mime.startsWith("audio/")) {
                    audioMime = mime;
                    aacProfile = format.containsKey(MediaFormat.KEY_AAC_PROFILE) ? format.getInteger(MediaFormat.KEY_AAC_PROFILE) : DEFAULT_AAC_PROFILE;
                    audioDurationUs = format.getLong(MediaFormat.KEY_DURATION);
                    // The first audio track is added with its source format unchanged. Later audio
                    // tracks get a new format from the first track's sample rate and channel
                    // count, plus the fixed bitrate and the latest profile.
                    if (audioFormat == null) {
                        audioTrack = i;
                        audioFormat = format;
                        audioExtractor = videoExtractor;
                        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        audioMaxInputSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    } else {
                        int sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        int channelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        audioMaxInputSize = audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                        format = MediaFormat.createAudioFormat(audioMime, sampleRate, channelCount);
                        format.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE);
                        format.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
                    }
                    if (audioEnabled) {
                        outAudioTrack = muxer.addTrack(format);
                    }
                }
            } catch (Exception e) {
                // A failing track is only logged; fields assigned before the throw keep their
                // values, and no output track is added for it.
                Logger.d("init read error " + e.getMessage());
            }
        }
    }

    /**
     * Runs once per instance, since it stops and releases the muxer and extractor at the end.
     */
    public void export() throws IOException {
        if (mode == MODE_REVERSE_THEN_FORWARD || mode == MODE_FORWARD_THEN_REVERSE) {
            videoDurationUs *= 2;
        }

        int maxInputSize = videoMaxInputSize;
        ByteBuffer buffer = ByteBuffer.allocate(maxInputSize);
        // Started only after the constructor has added every track.
        muxer.start();

        videoExtractor.selectTrack(videoTrack);
        videoExtractor.readSampleData(buffer, 0);

        long firstSampleTimeUs;
        // The first sample is skipped only when its flags equal SAMPLE_FLAG_SYNC exactly; the gap
        // is then measured between the next two samples.
        if (videoExtractor.getSampleFlags() == MediaExtractor.SAMPLE_FLAG_SYNC) {
            videoExtractor.advance();
        }
        videoExtractor.readSampleData(buffer, 0);
        firstSampleTimeUs = videoExtractor.getSampleTime();
        videoExtractor.advance();
        videoExtractor.readSampleData(buffer, 0);
        long secondSampleTimeUs = videoExtractor.getSampleTime();
        // abs keeps the gap positive when the second sample's time is earlier than the first's.
        long timeStampDelta = Math.abs(secondSampleTimeUs - firstSampleTimeUs);

        String videoFrameTempPath = StorageDirs.getVideoTempDir(MyApp.getAppContext()) + File.separator + VideoProcessor.getBaseName(inputPath) + "_frame.temp";
        List<MediaCodec.BufferInfo> videoSamples;
        // The probing reads moved the extractor; extractVideoFrames rewinds with seekTo(0) before
        // copying, so no sample is lost.
        videoSamples = extractVideoFrames(mode, this.videoSamples, videoFrameTempPath, videoExtractor, videoTrack, timeStampDelta, listener);
        // The mean spacing over the single pass: decode-order neighbours of reordered or
        // variable-rate frames give no true frame interval.
        timeStampDelta = (mode == MODE_REVERSE_THEN_FORWARD || mode == MODE_FORWARD_THEN_REVERSE ? videoDurationUs / 2 : videoDurationUs) / videoSamples.size();
        // For example, 10,000,000 µs over 300 samples gives 33,333 µs per frame, and a ping-pong
        // output of 600 frames spans about 20 s.
        writeVideoSamples(videoFrameTempPath, mode, outVideoTrack, timeStampDelta, muxer, videoSamples,listener);

        // Skipped when no audio track was added, so outAudioTrack stays -1.
        if(outAudioTrack>=0) {
            // extractVideoFrames unselected the video track, so from here the extractor returns
            // only audio samples.
            videoExtractor.selectTrack(audioTrack);
            videoExtractor.readSampleData(buffer, 0);
            // A leading sample at time 0 is passed over. Unlike video, the gap measured here is
            // used directly as the spacing between written audio samples.
            if (videoExtractor.getSampleTime() == 0) {
                videoExtractor.advance();
            }
            videoExtractor.readSampleData(buffer, 0);
            firstSampleTimeUs = videoExtractor.getSampleTime();
            videoExtractor.advance();
            videoExtractor.readSampleData(buffer, 0);
            secondSampleTimeUs = videoExtractor.getSampleTime();
            timeStampDelta = Math.abs(secondSampleTimeUs - firstSampleTimeUs);

            String audioFrameTempPath = StorageDirs.getVideoTempDir(MyApp.getAppContext()) + File.separator + VideoProcessor.getBaseName(inputPath) + "_audio_frame.temp";
            List<MediaCodec.BufferInfo> audioSamples;
            audioSamples = extractAudioFrames(mode, this.audioSamples, audioFrameTempPath, timeStampDelta, listener);
            writeAudioSamples(audioFrameTempPath, mode, timeStampDelta, audioSamples, listener);
        }
        if (listener != null) {
            listener.onProgress(100);
        }
        // stop finishes the MP4; the extractor is nulled after release, so this instance cannot
        // export again.
        muxer.stop();
        muxer.release();
        videoExtractor.release();
        videoExtractor = null;
    }

    /**
     * 把缓存的视频帧写入MP4
     */
    private void writeVideoSamples(String tmpPath, int mode, int outTrackIndex, long timeStampDelta, MediaMuxer muxer, List<MediaCodec.BufferInfo> samples, ProgressListener listener) throws IOException {
        // The temp file holds the samples back to back in extraction order, so a sample's byte
        // range follows from the sizes in samples.
        if(listener!=null){
            listener.onProgress(30);
        }
        FileInputStream inputStream = new FileInputStream(tmpPath);
        FileChannel inputChannel = inputStream.getChannel();

        int sampleCount = samples.size();
        boolean reverse = false;
        int totalCount = sampleCount;
        long offset = -1;
        if (mode == MODE_FORWARD_THEN_REVERSE || mode == MODE_REVERSE_THEN_FORWARD) {
            // Ping-pong modes walk the same samples twice, once in each direction.
            totalCount *= 2;
        }

        long presentationTimeUs = 0;
        boolean start = true;
        int lastProgress = 30;
        // With 3 samples, FORWARD_THEN_REVERSE gives idx 0,1,2,2,1,0 and REVERSE_THEN_FORWARD
        // gives 2,1,0,0,1,2, so the sample at the turn is written twice.
        for (int i = 0; i < totalCount; i++) {
            int idx = i;
            if (mode == MODE_REVERSE) {
                idx = sampleCount - 1 - i;
            } else if (mode == MODE_FORWARD) {
                idx = i;
            } else if (mode == MODE_REVERSE_THEN_FORWARD) {
                if (i < sampleCount) {
                    idx = sampleCount - 1 - i;
                } else {
                    idx = i - sampleCount;
                }
            } else if (mode == MODE_FORWARD_THEN_REVERSE) {
                if (i < sampleCount) {
                    idx = i;
                } else {
                    idx = sampleCount - 1 - (i - sampleCount);
                }
            }

            // The stored BufferInfo is reused: its timestamp is overwritten here, while its size
            // and flags come from extraction.
            MediaCodec.BufferInfo bufferInfo = samples.get(idx);
            int sampleSize = bufferInfo.size;

            ByteBuffer inputBuffer = ByteBuffer.allocate(sampleSize);

            // A reverse pass starts at the last sample's bytes, at file size minus its size; a
            // forward pass starts at 0.
            if (mode == MODE_REVERSE) {
                if (start) {
                    offset = inputChannel.size() - sampleSize;
                    reverse = true;
                    start = false;
                }
            } else if (mode == MODE_FORWARD) {
                if (start) {
                    offset = 0;
                    start = false;
                }
            } else if (mode == MODE_REVERSE_THEN_FORWARD) {
                if (start) {
                    offset = inputChannel.size() - sampleSize;
                    reverse = true;
                    start = false;
                } else if (i == sampleCount) {
                    offset = 0;
                    reverse = false;
                }
            } else if (mode == MODE_FORWARD_THEN_REVERSE) {
                if (start) {
                    offset = 0;
                    reverse = false;
                    start = false;
                } else if (i == sampleCount) {
                    offset = inputChannel.size() - sampleSize;
                    reverse = true;
                }
            }

            // 往回播放需要指针回移
            if (reverse && i != 0 && i != sampleCount) {
                // Subtracts the size of the sample about to be read, since it ends where the last
                // read sample began. Sizes 100, 200, 300 in a 600-byte file read 300–600, then
                // 100–300, then 0–100. Steps 0 and sampleCount already have their start offset.
                offset = seekOffset(mode, offset, i, sampleSize, sampleCount);
            }

            // Modes other than the four constants never set offset, so it stays -1, which
            // FileChannel.position rejects.
            inputChannel.position(offset);
            inputChannel.read(inputBuffer);
            inputBuffer.flip();

            // Timestamps are i times the delta from 0, so they rise steadily across both passes of
            // a ping-pong.
            bufferInfo.presentationTimeUs = presentationTimeUs;
            muxer.writeSampleData(outTrackIndex, inputBuffer, bufferInfo);

            presentationTimeUs += timeStampDelta;

            // A forward pass moves on after reading, so the next sample starts where this one
            // ended.
            if (!reverse) {
                offset = seekOffset(mode, offset, i, sampleSize, sampleCount);
            }

            // Integer division keeps this between 30 and 59; a step is reported only when the
            // value changes.
            int progress = 30+30 * i / totalCount;
            if (progress != lastProgress) {
                if (listener != null) {
                    listener.onProgress(progress);
                }
                lastProgress = progress;
            }
        }
        inputChannel.close();
    }

    // 根据播放方向移动读取位置，未知模式返回0
    private long seekOffset(int mode, long offset, int i, int sampleSize, int sampleCount) {
        // In ping-pong modes, i picks the half: below sampleCount the first direction applies, and
        // from sampleCount on the second.
        if (mode == MODE_REVERSE) {
            offset -= sampleSize;
        } else if (mode == MODE_FORWARD) {
            offset += sampleSize;
        } else if (mode == MODE_REVERSE_THEN_FORWARD) {
            if (i < sampleCount) {
                offset -= sampleSize;
            } else {
                offset += sampleSize;
            }
        } else if (mode == MODE_FORWARD_THEN_REVERSE) {
            if (i < sampleCount) {
                offset += sampleSize;
            } else {
                offset -= sampleSize;
            }
        } else {
            offset = 0;
        }
        return offset;
    }

    /**
     * 把视频帧缓存到本地
     */
    public List<MediaCodec.BufferInfo> extractVideoFrames(int mode, List<MediaCodec.BufferInfo> samples, String videoFrameTempPath, MediaExtractor extractor, int trackIndex, long timeStampDelta, ProgressListener listener) throws IOException {
        // A cached list skips extraction and reuses the temp file written by the earlier call.
        if (samples != null && samples.size() > 0) {
            if (listener != null) {
                listener.onProgress(30);
            }
            return samples;
        }
        // export doubled videoDurationUs for ping-pong modes; halving it measures progress against
        // one pass.
        long durationUs = videoDurationUs;
        if (mode == MODE_REVERSE_THEN_FORWARD || mode == MODE_FORWARD_THEN_REVERSE) {
            durationUs = videoDurationUs / 2;
        }
        // Rewinds past the samples that export read while probing timestamps.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        FileOutputStream outputStream = new FileOutputStream(videoFrameTempPath);
        FileChannel outputChannel = outputStream.getChannel();
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        bufferInfo.presentationTimeUs = 0;

        int lastProgress = 0;
        while (true) {
            ByteBuffer buffer = ByteBuffer.allocate(videoMaxInputSize);
            // Only the selected track is read, and a negative size marks the end of its samples.
            int sampleSize = extractor.readSampleData(buffer, 0);
            if (sampleSize < 0) {
                break;
            }

            int sampleTrackIndex = extractor.getSampleTrackIndex();
            long presentationTimeUs = extractor.getSampleTime();
            int flags = extractor.getSampleFlags();
            // The time and flags are read before advance, since advance moves to the next sample.
            extractor.advance();

            bufferInfo.offset = 0;
            bufferInfo.size = sampleSize;
            bufferInfo.flags = flags;
            // position then flip gives position 0 and limit sampleSize, so write copies exactly
            // this sample's bytes.
            buffer.position(sampleSize);
            buffer.flip();

            outputChannel.write(buffer);
            // Appending in order means a sample's file offset is the sum of the sizes before it.
            samples.add(bufferInfo);

            // Gives 0–40, e.g. 5,000,000 of 10,000,000 µs is 20; a zero durationUs makes long
            // division throw ArithmeticException.
            int progress = (int) (40 * presentationTimeUs / durationUs);
            if (progress != lastProgress) {
                if (listener != null) {
                    listener.onProgress(progress);
                }
                lastProgress = progress;
            }

            bufferInfo = new MediaCodec.BufferInfo();
            // This timestamp is not used later, since writeVideoSamples assigns its own.
            bufferInfo.presentationTimeUs += timeStampDelta;
        }
        // Unselecting here lets the audio pass read only audio samples from the same extractor.
        extractor.unselectTrack(trackIndex);
        outputChannel.close();
        return samples;
    }

    /**
     * Same order and offset walk as writeVideoSamples, but for outAudioTrack, spaced by the probed
     * audio gap, with progress from 80 to 99.
     */
    private void writeAudioSamples(String audioFrameTempPath, int mode, long timeStampDelta, List<MediaCodec.BufferInfo> samples, ProgressListener listener) throws IOException {
        FileInputStream inputStream = new FileInputStream(audioFrameTempPath);
        FileChannel inputChannel = inputStream.getChannel();

        int sampleCount = samples.size();
        boolean reverse = false;
        int totalCount = sampleCount;
        long offset = -1;
        if (mode == MODE_FORWARD_THEN_REVERSE || mode == MODE_REVERSE_THEN_FORWARD) {
            // Ping-pong modes play the audio backward as well as forward, matching the video.
            totalCount *= 2;
        }

        long presentationTimeUs = 0;
        boolean start = true;
        int lastProgress = 80;
        for (int i = 0; i < totalCount; i++) {
            int idx = i;
            if (mode == MODE_REVERSE) {
                idx = sampleCount - 1 - i;
            } else if (mode == MODE_FORWARD) {
                idx = i;
            } else if (mode == MODE_REVERSE_THEN_FORWARD) {
                if (i < sampleCount) {
                    idx = sampleCount - 1 - i;
                } else {
                    idx = i - sampleCount;
                }
            } else if (mode == MODE_FORWARD_THEN_REVERSE) {
                if (i < sampleCount) {
                    idx = i;
                } else {
                    idx = sampleCount - 1 - (i - sampleCount);
                }
            }

            MediaCodec.BufferInfo bufferInfo = samples.get(idx);
            int sampleSize = bufferInfo.size;

            ByteBuffer inputBuffer = ByteBuffer.allocate(sampleSize);

            if (mode == MODE_REVERSE) {
                if (start) {
                    offset = inputChannel.size() - sampleSize;
                    reverse = true;
                    start = false;
                }
            } else if (mode == MODE_FORWARD) {
                if (start) {
                    offset = 0;
                    start = false;
                }
            } else if (mode == MODE_REVERSE_THEN_FORWARD) {
                if (start) {
                    offset = inputChannel.size() - sampleSize;
                    reverse = true;
                    start = false;
                } else if (i == sampleCount) {
                    offset = 0;
                    reverse = false;
                }
            } else if (mode == MODE_FORWARD_THEN_REVERSE) {
                if (start) {
                    offset = 0;
                    reverse = false;
                    start = false;
                } else if (i == sampleCount) {
                    offset = inputChannel.size() - sampleSize;
                    reverse = true;
                }
            }

            // 往回播放需要指针回移
            if (reverse && i != 0 && i != sampleCount) {
                // Same back-step as for video: subtract the size of the sample about to be read.
                offset = seekOffset(mode, offset, i, sampleSize, sampleCount);
            }

            inputChannel.position(offset);
            inputChannel.read(inputBuffer);
            inputBuffer.flip();

            bufferInfo.presentationTimeUs = presentationTimeUs;
            // Audio timestamps restart at 0, independent of the video timeline.
            muxer.writeSampleData(outAudioTrack, inputBuffer, bufferInfo);

            presentationTimeUs += timeStampDelta;

            if (!reverse) {
                offset = seekOffset(mode, offset, i, sampleSize, sampleCount);
            }

            // Integer division keeps this between 80 and 99.
            int progress =80+ 20 * i / totalCount;
            if (progress != lastProgress) {
                if (listener != null) {
                    listener.onProgress(progress);
                }
                lastProgress = progress;
            }
        }
        inputChannel.close();
    }

    /**
     * Reads through videoExtractor with audioTrack selected; the audioExtractor field is not used.
     */
    private List<MediaCodec.BufferInfo> extractAudioFrames(int mode, List<MediaCodec.BufferInfo> samples, String audioFrameTempPath, long timeStampDelta, ProgressListener listener) throws IOException {
        if (samples != null && samples.size() > 0) {
            if (listener != null) {
                listener.onProgress(80);
            }
            return samples;
        }
        // Progress is measured against the video duration, not audioDurationUs.
        long durationUs = videoDurationUs;
        if (mode == MODE_REVERSE_THEN_FORWARD || mode == MODE_FORWARD_THEN_REVERSE) {
            durationUs = videoDurationUs / 2;
        }
        // Rewinds past the audio samples read while probing in export.
        videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        FileOutputStream outputStream = new FileOutputStream(audioFrameTempPath);
        FileChannel outputChannel = outputStream.getChannel();
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        bufferInfo.presentationTimeUs = 0;

        int lastProgress = 60;
        while (true) {
            ByteBuffer buffer = ByteBuffer.allocate(audioMaxInputSize);
            int sampleSize = videoExtractor.readSampleData(buffer, 0);
            if (sampleSize < 0) {
                break;
            }

            int sampleTrackIndex = videoExtractor.getSampleTrackIndex();
            long presentationTimeUs = videoExtractor.getSampleTime();
            int flags = videoExtractor.getSampleFlags();
            videoExtractor.advance();

            bufferInfo.offset = 0;
            bufferInfo.size = sampleSize;
            bufferInfo.flags = flags;
            buffer.position(sampleSize);
            buffer.flip();

            outputChannel.write(buffer);
            samples.add(bufferInfo);

            // Gives 60–80 as audio time advances through one pass of the video's duration.
            int progress = 60+(int) (20 * presentationTimeUs / durationUs);
            if (progress != lastProgress) {
                if (listener != null) {
                    listener.onProgress(progress);
                }
                lastProgress = progress;
            }

            bufferInfo = new MediaCodec.BufferInfo();
            bufferInfo.presentationTimeUs += timeStampDelta;
        }
        // Leaves no track selected before export releases the extractor.
        videoExtractor.unselectTrack(audioTrack);
        outputChannel.close();
        return samples;
    }
}
