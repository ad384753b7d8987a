/*
 * Rewrites one input video into an MP4 through a MediaMuxer in one of four ways: replaying cached
 * samples forward, backward or in both orders; copying video with timestamps rescaled by a speed
 * factor, with audio time-stretched through Sonic; copying video while replacing its audio with a
 * decoded and re-encoded separate file; or copying the source and appending about two seconds of
 * an encoded still image. The constructor opens the extractor and muxer. An export method then
 * adds tracks, starts the muxer, writes samples, and stops and releases it, so each instance
 * serves one export. Track indices, formats, durations and encoder-pump flags are shared in
 * fields.
 */
package com.lordavia.shortvideoeditor.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.lordavia.R;
import com.lordavia.common.MyApp;
import com.lordavia.common.StorageDirs;
import com.lordavia.core.service.Logger;
import com.lordavia.core.service.image.BitmapScaler;
import com.lordavia.sonic.Sonic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

public class VideoComposer {

    private static final String LOG_TAG = "VideoEditor";
    /**
     * Ten milliseconds in microseconds, used as the wait of every dequeueInputBuffer and
     * dequeueOutputBuffer call, so one pass of any codec loop blocks at most this long per call.
     */
    private static final long DEQUEUE_TIMEOUT_US = 10 * 1000;
    /**
     * Two seconds in microseconds: pumpVideoEncoder repeats the cover frame until its timestamp is
     * this far past inputEndUs, then queues end of stream, which gives the appended still section
     * its length.
     */
    private static final long EOS_TIMEOUT_US = 2 * 1000 * 1000;
    /**
     * Output MIME that transcodeAudio falls back to when the input video had no audio track to
     * copy the MIME from.
     */
    private static final String AAC_MIME = "audio/mp4a-latm";
    /**
     * Profile written into audio encoder formats when the source audio format has no
     * KEY_AAC_PROFILE entry.
     */
    private static final int DEFAULT_AAC_PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    MediaExtractor videoExtractor;
    MediaMuxer muxer;
    /**
     * Muxer track indices returned by addTrack; -1 means no track of that kind was added, which
     * reencodeVideo, exportPlayback and transcodeAudioWithSpeed test to skip the audio pass.
     */
    int videoTrackIndex = -1;
    int audioTrackIndex = -1;
    /**
     * Taken from KEY_MAX_INPUT_SIZE of the source tracks and used to size the scratch buffers that
     * readSampleData fills, so a sample larger than this cannot be read into them.
     */
    int videoMaxInputSize = 0;
    int audioMaxInputSize = 0;
    /**
     * Extractor track indices used with selectTrack and unselectTrack, distinct from the muxer
     * indices above.
     */
    int videoTrack = 0;
    int audioTrack = 0;
    /**
     * Microseconds from KEY_DURATION; exportPlayback doubles the video value for the two-pass
     * types 3 and 4.
     */
    long videoDurationUs;
    long audioDurationUs;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    MediaExtractor audioExtractor;
    private String videoMime;
    private String audioMime;
    private int videoWidth;
    private int videoHeight;
    private int aacProfile;
    /**
     * 128 * 1024 = 131072 bits per second, written into every audio encoder format built here.
     */
    private static final int AUDIO_BITRATE = 128 * 1024;
    /**
     * Gates adding audio tracks in scanTracks and the audio pass of exportWithSpeed; no method of
     * this class assigns it after its declaration.
     */
    private boolean keepAudio = true;
    /**
     * Timestamp of the last copied source sample in reencodeVideo; once the source ends,
     * pumpVideoEncoder advances it by one frame duration per cover frame it queues.
     */
    private long currentPtsUs = 0;
    /**
     * Stays -1 while reencodeVideo copies source samples; set to the last sample time when the
     * extractor runs dry, which switches the loop to feeding cover frames.
     */
    private long inputEndUs = -1;
    /**
     * Set by pumpVideoEncoder when it has queued end of stream (input) or seen it on encoder
     * output; outputDone is the value that ends reencodeVideo's loop.
     */
    boolean inputDone = false;
    boolean outputDone = false;
    /**
     * YUV bytes of the cover frame, built once by loadCoverFrame and returned on every later call.
     */
    private byte[] cachedFrame;
    /**
     * 转码配置
     */
    private ClipSettings trimConfig;
    /**
     * Encoder buffer arrays fetched in reencodeVideo and indexed by pumpVideoEncoder;
     * outputBuffers is replaced when the encoder reports INFO_OUTPUT_BUFFERS_CHANGED.
     */
    ByteBuffer[] inputBuffers;
    ByteBuffer[] outputBuffers;
    /**
     * Reused by pumpVideoEncoder for every encoder output dequeue; its size, flags and time go
     * straight to the muxer.
     */
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * @param inputFile  输入文件
     * @param outputFile 输出文件
     * @param config     裁剪配置
     * @throws IOException
     */
    public VideoComposer(String inputFile, File outputFile, ClipSettings config) throws IOException {
        this.trimConfig = config;
        // This one extractor serves video and audio reads in every export, except that exportVideo
        // reads a separate audio file through its own extractor.
        videoExtractor = new MediaExtractor();
        videoExtractor.setDataSource(inputFile);
        // Creating the muxer creates the output file; tracks must all be added before muxer.start,
        // which is why each export scans tracks before starting.
        muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * 正向或者逆向播放
     *
     * @param type         1正向闪现 2逆向闪现 3倒序闪现 4正序闪现
     * @param videoSamples 视频缓存索引
     * @param audioSamples 音频缓存索引
     * @param cachePrefix     缓存文件前缀
     * @param reporter     压缩进度监听
     * @throws IOException
     */
    public void exportPlayback(int type, List<MediaCodec.BufferInfo> videoSamples, List<MediaCodec.BufferInfo> audioSamples, String cachePrefix, ProgressListener reporter) throws IOException {
        // Reused: first the frame interval of the video, then the sample interval of the audio;
        // both become fixed steps for synthetic timestamps.
        long timeStepUs;//时间间隔

        //提取原视频的视频音频轨道格式，并添加到混合器中
        prepareTracks();

        //类型3、4输出两遍帧，时长加倍
        if (type == 3 || type == 4) {
            // extractVideoFrames halves this again for types 3 and 4, so its progress base stays
            // one pass while the doubled value marks the two-pass output length.
            videoDurationUs = 2 * videoDurationUs;
        }

        // Also used for the audio probe reads below, whose samples are assumed to fit within the
        // video track's maximum input size.
        ByteBuffer videoBuffer = ByteBuffer.allocate(videoMaxInputSize);

        //开始混合
        muxer.start();

        videoExtractor.selectTrack(videoTrack);

        //获取视频时间间隔，留待生成不累积时间戳时使用
        //第1帧时间戳
        videoExtractor.readSampleData(videoBuffer, 0);
        // Skips a leading sync sample so the interval is measured between two later samples; for
        // samples at 0, 33366 and 66733 microseconds it measures 66733 - 33366 = 33367.
        if (videoExtractor.getSampleFlags() == MediaExtractor.SAMPLE_FLAG_SYNC) {
            videoExtractor.advance();
        }
        videoExtractor.readSampleData(videoBuffer, 0);
        long firstVideoPTS = videoExtractor.getSampleTime();
        videoExtractor.advance();
        //第2帧时间戳，相减即时间间隔
        videoExtractor.readSampleData(videoBuffer, 0);
        long secondVideoPTS = videoExtractor.getSampleTime();
        // The absolute value keeps the step positive when samples arrive in decode order with
        // times that are not increasing.
        timeStepUs = Math.abs(secondVideoPTS - firstVideoPTS);

        //视频帧缓存文件
        String cacheFilePath = StorageDirs.getVideoTempDir(MyApp.getAppContext()) + File.separator + cachePrefix + "_frame.temp";

        //写入视频帧
        writeFramesFromFile(cacheFilePath, type, videoTrackIndex, timeStepUs, muxer,
                extractVideoFrames(type, videoSamples, cacheFilePath, videoExtractor, videoTrack, timeStepUs, reporter), reporter);

        //单独处理音频部分
        if (this.audioTrackIndex != -1) {
            // The audio step mirrors the video one, but its probe skips the first sample when its
            // time is 0 instead of when it is a sync sample.
            videoExtractor.selectTrack(this.audioTrack);
            //获取音频时间间隔，留待生成不累积时间戳时使用
            //第1帧时间戳
            videoExtractor.readSampleData(videoBuffer, 0);
            if (videoExtractor.getSampleTime() == 0) {
                videoExtractor.advance();
            }
            videoExtractor.readSampleData(videoBuffer, 0);
            long firstAudioPTS = videoExtractor.getSampleTime();
            videoExtractor.advance();
            //第2帧时间戳，相减即时间间隔
            videoExtractor.readSampleData(videoBuffer, 0);
            long secondAudioPTS = videoExtractor.getSampleTime();
            timeStepUs = Math.abs(secondAudioPTS - firstAudioPTS);

            // The audio cache sits beside the video cache, with an audio suffix on the same
            // prefix.
            String audioFilePath = StorageDirs.getVideoTempDir(MyApp.getAppContext()) + File.separator + cachePrefix + "_audio_frame.temp";
            writeAudioFramesFromFile(audioFilePath, type, timeStepUs,
                    extractAudioFrames(type, audioSamples, audioFilePath, timeStepUs, reporter), reporter);
        }

        //100%
        reporter.onProgress(100);

        //停止混合
        muxer.stop();
        // Stop must come before release; nulling the extractor afterwards means any further export
        // call on this instance fails.
        muxer.release();
        videoExtractor.release();
        videoExtractor = null;
    }

    /**
     * 按播放倍速转码音视频
     *
     * @param reporter 压缩进度
     * @throws IOException
     */
    public void exportWithSpeed(double speed, ProgressListener reporter) throws IOException {
        //提取原视频的视频音频轨道格式，并添加到混合器中
        scanTracks(speed);
        ByteBuffer videoBuffer = ByteBuffer.allocate(videoMaxInputSize);

        //开始混合
        muxer.start();

        //视频部分转码
        videoExtractor.selectTrack(videoTrack);
        long videoPTS = 0;
        long lastVideoPTS = 0;
        long firstVideoPTS = 0;
        long secondVideoPTS = 0;
        int progress = 0;

        // Progress base for the 20 percent video share, starting at the full duration; trim bounds
        // apply only when trimConfig.isMuted() is false, with an end-only trim giving end * 1000
        // and a start-only trim giving duration minus start * 1000.
        long totalSize = videoDurationUs;
        if (!trimConfig.isMuted()) {
            if (trimConfig.getEndTime() > 0) {
                if (trimConfig.getStartTime() > 0) {
                    totalSize = (trimConfig.getEndTime() * 1000) - trimConfig.getStartTime();
                } else {
                    totalSize = trimConfig.getEndTime() * 1000;
                }
            } else if (trimConfig.getStartTime() > 0) {
                totalSize = videoDurationUs - ((int) (trimConfig.getStartTime() * 1000));
            }
        }
        //获取视频时间间隔，留待生成不累积时间戳时使用
        videoExtractor.readSampleData(videoBuffer, 0);
        //第1帧时间戳
        if (videoExtractor.getSampleFlags() == MediaExtractor.SAMPLE_FLAG_SYNC) {
            videoExtractor.advance();
        }
        videoExtractor.readSampleData(videoBuffer, 0);
        firstVideoPTS = videoExtractor.getSampleTime();
        videoExtractor.advance();
        //第2帧时间戳，相减即时间间隔
        videoExtractor.readSampleData(videoBuffer, 0);
        secondVideoPTS = videoExtractor.getSampleTime();
        //按倍速缩放帧间隔
        long timeStepUs = (int) (Math.abs(secondVideoPTS - firstVideoPTS) / speed);

        // Trim times are in milliseconds, multiplied by 1000 for the extractor's microseconds;
        // seeking to the previous sync sample keeps the first copied sample decodable.
        if (!trimConfig.isMuted() && trimConfig.getStartTime() > 0) {
            videoExtractor.seekTo(trimConfig.getStartTime() * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        } else {
            videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }

        // Output timestamps ignore the source times: the first sample gets 0 and each later one
        // the previous time plus timeStepUs, so three frames at speed 2 land at 0, 16666 and
        // 33332.
        MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
        videoInfo.presentationTimeUs = 0L;
        while (true) {
            int size = videoExtractor.readSampleData(videoBuffer, 0);
            // A negative size means the track has no more samples; the track is unselected before
            // leaving so the audio pass can select its own track on the same extractor.
            if (size < 0) {
                videoExtractor.unselectTrack(videoTrack);
                break;
            }
            int trackIndex = videoExtractor.getSampleTrackIndex();
            videoPTS = videoExtractor.getSampleTime();
            int sampleFlag = videoExtractor.getSampleFlags();
            // Samples at or after the trim end (converted to microseconds) stop the copy, and a
            // zero end time disables this check.
            if (!trimConfig.isMuted() && (trimConfig.getEndTime() * 1000) > 0 && videoPTS >= (trimConfig.getEndTime() * 1000)) {
                videoExtractor.unselectTrack(videoTrack);
                break;
            }
            videoExtractor.advance();
            videoInfo.offset = 0;
            videoInfo.size = size;
            videoInfo.flags = sampleFlag;
            Logger.i(LOG_TAG, "videoInfo trackIndex:" + trackIndex + ";presentationTimeUs:" + videoInfo.presentationTimeUs + ";sampleFlag:" + videoInfo.flags + ";sampleSize:" + videoInfo.size);
            muxer.writeSampleData(videoTrackIndex, videoBuffer, videoInfo);
            //规定视频转码占20%
            int percentage = (int) ((20 * videoPTS) / (totalSize));
            // Reports only when the integer percentage changes, which avoids one callback per
            // frame.
            if (percentage != progress) {
                if (reporter != null) {
                    reporter.onProgress(percentage);
                }
                progress = percentage;
            }
            lastVideoPTS = videoInfo.presentationTimeUs;
            // Each sample gets a fresh BufferInfo whose time is the previous one plus the scaled
            // step.
            videoInfo = new MediaCodec.BufferInfo();
            videoInfo.presentationTimeUs = lastVideoPTS + timeStepUs;//每次递增一个帧间隔
        }
        //单独处理音频部分
        if (keepAudio) {
            // The audio pass reuses the same extractor and continues progress from 20 up toward
            // 100.
            transcodeAudioWithSpeed(videoExtractor, speed, reporter);
        }

        //停止混合
        muxer.stop();
        muxer.release();
        videoExtractor.release();
        videoExtractor = null;
    }

    /**
     * 复制视频轨道，传入音频文件时将其转码为输出的音轨
     */
    public void exportVideo(String audioFile, ProgressListener reporter) throws IOException {
        //打开音轨文件
        openAudioSource(audioFile);

        //添加视频轨道
        for (int trackIndex = 0; trackIndex < videoExtractor.getTrackCount(); trackIndex++) {
            try {
                MediaFormat format = videoExtractor.getTrackFormat(trackIndex);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Each video track is added to the muxer with rotation cleared and a frame rate of
                // 30 when the source gives none; videoTrack and videoTrackIndex keep the last
                // video track seen.
                if (mime.startsWith("video/")) {
                    videoTrack = trackIndex;
                    videoMime = mime;
                    videoFormat = format;

                    format.getInteger(MediaFormat.KEY_WIDTH);
                    format.getInteger(MediaFormat.KEY_HEIGHT);
                    videoMaxInputSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    videoDurationUs = format.getLong(MediaFormat.KEY_DURATION);
                    format.setInteger(MediaFormat.KEY_ROTATION, 0);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 30);
                    videoTrackIndex = muxer.addTrack(format);
                } else if (mime.startsWith("audio/")) {
                    //添加音频轨道
                    audioMime = mime;
                    aacProfile = format.containsKey(MediaFormat.KEY_AAC_PROFILE) ? format.getInteger(MediaFormat.KEY_AAC_PROFILE) : DEFAULT_AAC_PROFILE;
                    audioDurationUs = format.getLong(MediaFormat.KEY_DURATION);
                    // Reached only without a separate audio file: the video's own audio track
                    // becomes the audio source and the shared extractor serves as audioExtractor,
                    // though no audio track is added to the muxer in this method.
                    if (audioFormat == null) {
                        audioTrack = trackIndex;
                        audioFormat = format;
                        audioExtractor = videoExtractor;

                        int audioSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        int audioChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    } else {
                        //如果传进来了音轨，就用传进来的
                        int audioSampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        int audioChannelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        MediaFormat outFormat = MediaFormat.createAudioFormat(audioMime, audioSampleRate, audioChannelCount);
                        outFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE);
                        outFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
                    }
                }
            } catch (Exception e) {
                // A track whose format lacks a read key throws, is logged and skipped, and the
                // scan continues with the next track.
                Logger.e(LOG_TAG, " read error " + e.getMessage());
            }
        }

        // Same progress base as exportWithSpeed: full duration by default, end * 1000 for an
        // end-only trim, duration minus start * 1000 for a start-only trim.
        long totalSize = videoDurationUs;
        if (!trimConfig.isMuted()) {
            if (trimConfig.getEndTime() > 0) {
                if (trimConfig.getStartTime() > 0) {
                    totalSize = (trimConfig.getEndTime() * 1000) - trimConfig.getStartTime();
                } else {
                    totalSize = trimConfig.getEndTime() * 1000;
                }
            } else if (trimConfig.getStartTime() > 0) {
                totalSize = videoDurationUs - ((int) (trimConfig.getStartTime() * 1000));
            }
        }

        int progress = 0;
        //开始混合
        if (audioFile != null) {
            //开始转码音频数据
            transcodeAudio(audioExtractor, reporter);
            progress = 80;

            if (reporter != null) {
                reporter.onProgress(progress);
            }
        } else {
            muxer.start();
        }
        // The video copy spans the progress range left over: 80 to 100 after an audio transcode, 0
        // to 100 otherwise.
        int startProgress = progress;

        ByteBuffer videoBuffer = ByteBuffer.allocate(videoMaxInputSize);
        videoExtractor.selectTrack(videoTrack);
        long videoPTS = 0;
        long lastVideoPTS = 0;
        long firstVideoPTS = 0;
        long secondVideoPTS = 0;
        //获取视频时间间隔，留待生成不累积时间戳时使用
        videoExtractor.readSampleData(videoBuffer, 0);
        //第1帧时间戳
        if (videoExtractor.getSampleFlags() == MediaExtractor.SAMPLE_FLAG_SYNC) {
            videoExtractor.advance();
        }
        videoExtractor.readSampleData(videoBuffer, 0);
        firstVideoPTS = videoExtractor.getSampleTime();
        videoExtractor.advance();
        //第2帧时间戳，相减即时间间隔
        videoExtractor.readSampleData(videoBuffer, 0);
        secondVideoPTS = videoExtractor.getSampleTime();
        // Unlike exportWithSpeed the interval is not scaled, so output frames keep the source
        // spacing but are renumbered from 0.
        long timeStepUs = (int) Math.abs(secondVideoPTS - firstVideoPTS);

        // The trim start seeks to the previous sync sample, so copying can begin slightly before
        // the requested start.
        if (!trimConfig.isMuted() && trimConfig.getStartTime() > 0) {
            videoExtractor.seekTo(trimConfig.getStartTime() * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        } else {
            videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }

        // Timestamps are synthetic again: 0 for the first copied sample, then the previous time
        // plus the measured interval.
        MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
        videoInfo.presentationTimeUs = 0L;
        while (true) {
            int size = videoExtractor.readSampleData(videoBuffer, 0);
            if (size < 0) {
                videoExtractor.unselectTrack(videoTrack);
                break;
            }
            int trackIndex = videoExtractor.getSampleTrackIndex();
            videoPTS = videoExtractor.getSampleTime();
            int sampleFlag = videoExtractor.getSampleFlags();
            if (!trimConfig.isMuted() && (trimConfig.getEndTime() * 1000) > 0 && videoPTS >= (trimConfig.getEndTime() * 1000)) {
                videoExtractor.unselectTrack(videoTrack);
                break;
            }
            videoExtractor.advance();
            videoInfo.offset = 0;
            videoInfo.size = size;
            videoInfo.flags = sampleFlag;
            muxer.writeSampleData(videoTrackIndex, videoBuffer, videoInfo);
            //视频部分占剩余进度
            int percentage = (int) (((100 - startProgress) * videoPTS) / (totalSize)) + startProgress;
            // Uses >= rather than !=, so an unchanged percentage is reported again for each
            // sample.
            if (percentage >= progress) {
                progress = percentage;
                if (reporter != null) {
                    reporter.onProgress(progress);
                }
            }
            lastVideoPTS = videoInfo.presentationTimeUs;
            videoInfo = new MediaCodec.BufferInfo();
            videoInfo.presentationTimeUs = lastVideoPTS + (int) (timeStepUs);//每次递增一个帧间隔
        }

        //停止混合
        muxer.stop();
        muxer.release();
        videoExtractor.release();
    }

    /**
     * 复制原视频帧，末尾追加约2秒的封面帧，再复制音轨
     *
     * @throws IOException
     */
    public void reencodeVideo() throws IOException {
        //提取原视频的视频音频轨道格式，并添加到混合器中
        prepareTracks();

        //根据原视频的参数配置输出到新视频中
        MediaCodecInfo codecInfo = findEncoder(videoMime);
        if (codecInfo == null) {
            Logger.e(LOG_TAG, "Unable to find an appropriate codec for ");
            return;
        }

        // Picks the first semi-planar YUV 4:2:0 layout the encoder lists, since that is the byte
        // layout argbToYuv420 produces for the cover frame.
        int colorFormat = selectColorFormat(codecInfo, videoMime);
        // Stored for loadCoverFrame, which scales the cover bitmap to exactly these dimensions so
        // its YUV size matches the encoder's frame.
        videoWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
        videoHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
        MediaFormat format = MediaFormat.createVideoFormat(videoMime, videoFormat.getInteger(MediaFormat.KEY_WIDTH), videoFormat.getInteger(MediaFormat.KEY_HEIGHT));
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // Without a source bit rate it uses ten bits per pixel per second; 720 x 1280 gives
        // 9216000.
        format.setInteger(MediaFormat.KEY_BIT_RATE, videoFormat.containsKey(MediaFormat.KEY_BIT_RATE) ? videoFormat.getInteger(MediaFormat.KEY_BIT_RATE) : (videoWidth * videoHeight * 10));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, videoFormat.containsKey(MediaFormat.KEY_FRAME_RATE) ? videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : 30);
        // One second between key frames in the encoded cover section.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        // Encoded cover frames are written to the same muxer track as the copied source samples,
        // whose format was added from the source in prepareTracks.
        MediaCodec videoEncoder = MediaCodec.createByCodecName(codecInfo.getName());
        videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        videoEncoder.start();

        ByteBuffer videoBuffer = ByteBuffer.allocate(videoMaxInputSize);

        //开始混合
        muxer.start();

        videoExtractor.selectTrack(videoTrack);
        int videoFrameLoadCount = 0;
        // Both branches seek to time 0 and differ only in seek mode, so the trim start does not
        // move the start of this copy.
        if (!trimConfig.isMuted() && trimConfig.getStartTime() > 0) {
            videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        } else {
            videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }

        MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
        videoInfo.presentationTimeUs = 0L;
        // Fetched once here so pumpVideoEncoder can index them on every call without fetching them
        // again.
        inputBuffers = videoEncoder.getInputBuffers();
        // Outside of the method so that buffers are not recreated at each pumpVideoEncoder() call
        outputBuffers = videoEncoder.getOutputBuffers();
        while (true) {
            // Two phases: while inputEndUs is still -1, source samples are copied with their own
            // times; after the source ends, the encoder is pumped with a frame duration equal to
            // the average source spacing.
            if (inputEndUs > 0) {
                // The average spacing is last sample time over sample count; 9966666 microseconds
                // over 300 samples gives 33222, so two seconds of cover take about 61 frames.
                if (pumpVideoEncoder(videoEncoder, currentPtsUs / videoFrameLoadCount)) {
                    videoExtractor.unselectTrack(videoTrack);
                    break;
                }
            } else {
                //入队
                int size = videoExtractor.readSampleData(videoBuffer, 0);
                if (size < 0) {
                    //原视频帧读取完毕，开始追加封面帧
                    inputEndUs = currentPtsUs;
                } else {
                    int trackIndex = videoExtractor.getSampleTrackIndex();
                    currentPtsUs = videoExtractor.getSampleTime();
                    int sampleFlag = videoExtractor.getSampleFlags();
                    // Reaching the trim end leaves the whole loop at once, so no cover frames are
                    // appended in that case.
                    if (!trimConfig.isMuted() && (trimConfig.getEndTime() * 1000) > 0 && currentPtsUs >= (trimConfig.getEndTime() * 1000)) {
                        videoExtractor.unselectTrack(videoTrack);
                        break;
                    }
                    videoExtractor.advance();
                    videoInfo.offset = 0;
                    videoInfo.size = size;
                    videoInfo.flags = sampleFlag;
                    // Unlike the other copy paths, source timestamps are kept here, so the
                    // appended cover frames continue on the same timeline.
                    videoInfo.presentationTimeUs = (int) currentPtsUs;
                    muxer.writeSampleData(videoTrackIndex, videoBuffer, videoInfo);
                    videoInfo = new MediaCodec.BufferInfo();
                    // Counts copied samples for the average frame duration passed to
                    // pumpVideoEncoder.
                    videoFrameLoadCount = videoFrameLoadCount + 1;
                }

            }
        }

        //单独处理音频部分
        if (audioTrackIndex != -1) {
            videoExtractor.selectTrack(audioTrack);
            MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
            audioInfo.presentationTimeUs = 0L;
            //获取音频时间间隔，留待生成不累积时间戳时使用
            videoExtractor.readSampleData(videoBuffer, 0);
            //第1帧时间戳
            if (videoExtractor.getSampleTime() == 0) {
                videoExtractor.advance();
            }
            videoExtractor.readSampleData(videoBuffer, 0);
            long firstAudioPTS = videoExtractor.getSampleTime();
            long audioPTS = 0;
            videoExtractor.advance();
            //第2帧时间戳，相减即时间间隔
            videoExtractor.readSampleData(videoBuffer, 0);
            long secondAudioPTS = videoExtractor.getSampleTime();
            long timeStepUs = Math.abs(secondAudioPTS - firstAudioPTS);

            // Both branches seek to time 0 with the same mode, so the audio copy always starts
            // from the beginning.
            if (!trimConfig.isMuted() && trimConfig.getStartTime() > 0) {
                videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            } else {
                videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }
            while (true) {
                int size = videoExtractor.readSampleData(videoBuffer, 0);
                if (size < 0) {
                    videoExtractor.unselectTrack(audioTrack);
                    break;
                }
                int trackIndex = videoExtractor.getSampleTrackIndex();
                audioPTS = videoExtractor.getSampleTime();
                if (!trimConfig.isMuted() && (trimConfig.getEndTime() * 1000) > 0 && audioPTS >= (trimConfig.getEndTime() * 1000)) {
                    videoExtractor.unselectTrack(videoTrack);
                    break;
                }
                videoExtractor.advance();
                audioInfo.offset = 0;
                audioInfo.size = size;
                muxer.writeSampleData(audioTrackIndex, videoBuffer, audioInfo);
                // Audio timestamps are rebuilt from 0 in fixed steps; with a 23219-microsecond
                // step the samples land at 0, 23219, 46438 and so on.
                audioInfo.presentationTimeUs += timeStepUs;
            }
        }
        //停止混合
        muxer.stop();
        muxer.release();
        videoExtractor.release();

        videoEncoder.stop();
        videoEncoder.release();
    }

    /**
     * Feeds the cover frame into the encoder and writes encoder output into the muxer.
     * Returns true in case EOS is reached
     */
    private boolean pumpVideoEncoder(MediaCodec encoder, long frameDuration) {
        // Feed input
        if (!inputDone) {
            // One input step per call: if no input buffer frees within the timeout nothing is
            // queued and currentPtsUs does not advance.
            int inputBufIndex = encoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
            if (inputBufIndex >= 0) {
                // With inputEndUs at 10000000 and 33333-microsecond frames, end of stream is
                // queued at the first call with currentPtsUs at or past 12000000, about 60 frames
                // in.
                if ((currentPtsUs - inputEndUs) >= EOS_TIMEOUT_US) {
                    encoder.queueInputBuffer(inputBufIndex, 0, 0, currentPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputDone = true;
                } else {
                    // The same cached YUV bytes are queued for every cover frame; put throws a
                    // BufferOverflowException if the encoder's input buffer is smaller than width
                    // * height * 3 / 2.
                    byte[] bitmapFrame = loadCoverFrame();
                    final ByteBuffer buf = inputBuffers[inputBufIndex];
                    buf.clear();
                    buf.put(bitmapFrame);
                    encoder.queueInputBuffer(inputBufIndex, 0, bitmapFrame.length, currentPtsUs, 0);
                }
                // Also advances after end of stream is queued, though no further input is sent
                // once inputDone is set.
                currentPtsUs += frameDuration;
            } else {
                Logger.w(LOG_TAG, "input buffer not available");
            }
        }

        if (!outputDone) {
            int outputBufIndex = encoder.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US);
            if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                Logger.i(LOG_TAG, "no output from encoder available");
            } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // The array must be refetched here, or later indices would address the old
                // buffers.
                outputBuffers = encoder.getOutputBuffers();
            } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                encoder.getOutputFormat();
            } else if (outputBufIndex >= 0) {
                final ByteBuffer encodedData = outputBuffers[outputBufIndex];
                // Empty buffers are skipped so the muxer receives only real samples.
                if (bufferInfo.size != 0) {
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Logger.i(LOG_TAG, "video encoder: codec config buffer");
                        // Simply ignore codec config buffers.
                    } else {
                        muxer.writeSampleData(videoTrackIndex, encodedData, bufferInfo);
                    }
                }

                // The result is true only once an output buffer carries the end-of-stream flag,
                // which ends reencodeVideo's loop; the buffer is released after its data is
                // written.
                outputDone = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                encoder.releaseOutputBuffer(outputBufIndex, false);
            }
        }
        return outputDone;
    }

    /**
     * Decode the audio track, encode it and pass it into the output file.
     * Starts the muxer once the encoder output format is known.
     *
     * @throws IOException
     */
    private void transcodeAudio(MediaExtractor audioExtractor, ProgressListener listener) throws IOException {
        // Without an audio track in the input video the output falls back to AAC, and the separate
        // audio's length is bounded by the video's duration.
        if (audioMime == null) {
            audioMime = AAC_MIME;
            audioDurationUs = videoDurationUs;
        }

        // When no encoder matches, the muxer starts with only the video track so the video copy in
        // exportVideo can still run.
        MediaCodecInfo codecInfo = findEncoder(audioMime);
        if (codecInfo == null) {
            Logger.e(LOG_TAG, "Unable to find an appropriate codec for ");
            muxer.start();
            return;
        }

        // Sample rate, channel count and duration come from the separate audio file, so the output
        // keeps its sample rate and channel layout.
        int audioSampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int audioChannelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        long audioTotalTimeUs = audioFormat.getLong(MediaFormat.KEY_DURATION);

        MediaFormat outFormat = MediaFormat.createAudioFormat(audioMime, audioSampleRate, audioChannelCount);
        outFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE);
        outFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
        MediaCodec audioEncoder = createEncoder(codecInfo, outFormat);
        MediaCodec audioDecoder = createDecoder(audioFormat);
        ByteBuffer[] audioDecoderInputBuffers = audioDecoder.getInputBuffers();
        ByteBuffer[] audioDecoderOutputBuffers = audioDecoder.getOutputBuffers();
        ByteBuffer[] audioEncoderInputBuffers = audioEncoder.getInputBuffers();
        ByteBuffer[] audioEncoderOutputBuffers = audioEncoder.getOutputBuffers();
        MediaCodec.BufferInfo audioDecoderOutputBufferInfo = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo audioEncoderOutputBufferInfo = new MediaCodec.BufferInfo();
        // Calculate the ratio of the buffer size and presentationTimeUs
        long audioBufferSize = audioEncoderInputBuffers[0].limit();
        // Duration of one full encoder input buffer of 16-bit PCM: a limit of 8192 bytes at 44100
        // Hz stereo gives 1000000 * 8192 / (44100 * 2 * 2) = 46439 microseconds, added to the
        // encoder input time for each buffer queued.
        long timeStampUsPerBuffer = 1000000L * audioBufferSize / (audioSampleRate * audioChannelCount * 2);

        audioExtractor.selectTrack(audioTrack);
        MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
        audioInfo.presentationTimeUs = 0L;
        long presentationTime = 0;

        //处理时长取音视频中较短者
        long processDuration;
        // Processes the shorter of the two lengths, so a 30 s audio file under a 10 s video is cut
        // at 10 s.
        if (videoDurationUs > (audioTotalTimeUs)) {
            processDuration = audioTotalTimeUs;
        } else {
            processDuration = videoDurationUs;
        }

        // An active trim replaces that length: end minus start for both bounds, end alone, or the
        // length minus start for a start-only trim, all in microseconds.
        if (!trimConfig.isMuted()) {
            if (trimConfig.getEndTime() > 0) {
                if (trimConfig.getStartTime() > 0) {
                    processDuration = (trimConfig.getEndTime() * 1000) - (trimConfig.getStartTime() * 1000);
                } else {
                    processDuration = trimConfig.getEndTime() * 1000;
                }
            } else if (trimConfig.getStartTime() > 0) {
                processDuration = processDuration - ((int) (trimConfig.getStartTime() * 1000));
            }
        }

        long audioFrameInputTime = 0;

        int inputStatus;
        int progress = 0;

        boolean audioDecoderDone = false;
        boolean audioEncoderDone = false;
        boolean decoderOutputDone = false;
        int audioDecoderOutputBufferIndex = -1;
        //上次未送入编码器的剩余数据
        ByteBuffer tempBuffer = null;

        ByteBuffer audioDecoderOutputBuffer = null;
        // Each pass runs four stages: feed one compressed sample to the decoder, take at most one
        // decoded buffer, move PCM into the encoder in chunks of one encoder buffer, and drain one
        // encoded buffer into the muxer.
        while (!audioEncoderDone) {
            if (!audioDecoderDone) {
                // 解码阶段
                // 1. Feed encoded data to the decoder's input
                inputStatus = audioDecoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                if (inputStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    //等待解码器获得数据
                    Logger.i(LOG_TAG, "no audio decoder input buffer");
                } else {
                    // 从MediaExtrator中读取的一帧
                    ByteBuffer inputBuffer = audioDecoderInputBuffers[inputStatus];
                    int inputLength = audioExtractor.readSampleData(inputBuffer, 0);
                    presentationTime = audioExtractor.getSampleTime();
                    Logger.i("presentationTime:" + presentationTime + " prcessDuration:" + processDuration);
                    // Once the source time reaches processDuration an empty end-of-stream buffer
                    // is queued instead of data, which ends decoder input there.
                    if (presentationTime >= processDuration) {
                        audioDecoder.queueInputBuffer(inputStatus, 0, 0, presentationTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        audioDecoderDone = true;
                    } else {

                        if (inputLength >= 0) {//数据入列
                            audioDecoder.queueInputBuffer(inputStatus, 0, inputLength, presentationTime, audioExtractor.getSampleFlags());
                            audioExtractor.advance();
                        }
                        // A negative length means the track has no more samples, which ends
                        // decoder input on this still empty buffer.
                        audioDecoderDone = inputLength < 0;
                        if (audioDecoderDone) {//audio数据读取完毕 无法接收下一帧数据
                            audioDecoder.queueInputBuffer(inputStatus, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }
                    }
                }
            }
            // 2. Get a decoded sample from the decoder's output
            if (!decoderOutputDone && audioDecoderOutputBufferIndex == -1) {
                int decoderOutputIndex = audioDecoder.dequeueOutputBuffer(
                        audioDecoderOutputBufferInfo, DEQUEUE_TIMEOUT_US);
                if (decoderOutputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    //解码器没有数据
                    Logger.i(LOG_TAG, "no audio decoder output buffer");
                } else if (decoderOutputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    //buffer发生变化 更新buffers数组
                    audioDecoderOutputBuffers = audioDecoder.getOutputBuffers();
                } else if (decoderOutputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    audioDecoder.getOutputFormat();
                } else {
                    audioDecoderOutputBuffer = audioDecoderOutputBuffers[decoderOutputIndex];
                    // Codec config buffers hold no PCM and go straight back to the decoder.
                    if ((audioDecoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        audioDecoder.releaseOutputBuffer(decoderOutputIndex, false);
                    } else {
                        audioDecoderOutputBufferIndex = decoderOutputIndex;
                    }
                }
            }
            // 3. Feed the decoded sample to the encoder's input
            feedEncoder:
            if (audioDecoderOutputBufferIndex != -1) {
                ByteBuffer encoderBuff;
                // A null info marks that the held decoded buffer was already merged into
                // tempBuffer, so later passes continue from that leftover alone.
                if (audioDecoderOutputBufferInfo != null) {
                    int decoderInfoFlags = audioDecoderOutputBufferInfo.flags;
                    long decoderInfoPresentationTimeUs = audioDecoderOutputBufferInfo.presentationTimeUs;
                    int decoderInfoSize = audioDecoderOutputBufferInfo.size;

                    if (decoderInfoSize >= 0) {
                        // The duplicate shares bytes but has its own position and limit, so
                        // windowing it leaves the codec's buffer untouched.
                        ByteBuffer decOutputBuffer = audioDecoderOutputBuffers[audioDecoderOutputBufferIndex].duplicate();
                        decOutputBuffer.position(audioDecoderOutputBufferInfo.offset);
                        decOutputBuffer.limit(audioDecoderOutputBufferInfo.offset + decoderInfoSize);

                        if (tempBuffer == null) {
                            encoderBuff = ByteBuffer.allocate(decOutputBuffer.limit());
                            encoderBuff.put(decOutputBuffer);
                            encoderBuff.flip();
                        } else {
                            // Leftover bytes come first to keep PCM order; 3000 leftover plus 4096
                            // decoded gives a 7096-byte buffer.
                            encoderBuff = ByteBuffer.allocate(tempBuffer.remaining() + decOutputBuffer.limit());
                            encoderBuff.put(tempBuffer);
                            encoderBuff.put(decOutputBuffer);
                            encoderBuff.flip();
                        }

                        if ((audioDecoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            decoderOutputDone = true;
                        }
                        audioDecoderOutputBufferInfo = null;
                    } else {
                        encoderBuff = null;
                    }
                } else {
                    encoderBuff = tempBuffer;
                }

                // Less than one encoder buffer of PCM: once the decoder has ended it is flushed
                // with end of stream, otherwise it is kept and the decoder buffer released; 7096
                // bytes against an 8192 limit is kept.
                if (encoderBuff != null && encoderBuff.remaining() < audioEncoderInputBuffers[0].limit()) {
                    //达不到编码器要求的长度，保存起来以备后面使用
                    if (decoderOutputDone) {
                        int audioEncoderInputBufIndex = audioEncoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                        // No encoder buffer free: the bytes are kept and the decoder buffer stays
                        // held, so the flush is retried on the next pass.
                        if (audioEncoderInputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            tempBuffer = encoderBuff;
                            break feedEncoder;
                        }
                        ByteBuffer encoderInputBuf = audioEncoderInputBuffers[audioEncoderInputBufIndex];
                        int audioRemainDataLength = encoderBuff.remaining();
                        byte[] audioRemainData = new byte[audioRemainDataLength];
                        encoderBuff.get(audioRemainData);
                        encoderInputBuf.position(0);
                        encoderInputBuf.put(audioRemainData);
                        audioEncoder.queueInputBuffer(audioEncoderInputBufIndex, 0, audioRemainDataLength, audioFrameInputTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        audioFrameInputTime += timeStampUsPerBuffer;
                    }
                    audioDecoder.releaseOutputBuffer(audioDecoderOutputBufferIndex, false);
                    audioDecoderOutputBufferInfo = new MediaCodec.BufferInfo();
                    audioDecoderOutputBufferIndex = -1;
                    tempBuffer = encoderBuff;
                } else {
                    // Queues exactly one encoder buffer's worth and leaves the rest in
                    // encoderBuff; from 10000 bytes with a limit of 8192, 1808 remain and are
                    // released through the branch above on the next pass.
                    int audioEncoderInputBufIndex = audioEncoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                    if (audioEncoderInputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        ByteBuffer encoderInputBuf = audioEncoderInputBuffers[audioEncoderInputBufIndex];
                        if (encoderBuff != null && encoderBuff.remaining() >= encoderInputBuf.limit()) {
                            int inputBufLen = encoderInputBuf.limit();
                            byte[] inputBuf = new byte[inputBufLen];
                            encoderBuff.get(inputBuf);
                            encoderInputBuf.position(0);
                            encoderInputBuf.put(inputBuf);
                            audioEncoder.queueInputBuffer(audioEncoderInputBufIndex, 0, inputBufLen, audioFrameInputTime, 0);

                            //规定音频转码占80%
                            int percentage = (int) ((80L * audioFrameInputTime) / (processDuration));
                            if (percentage >= progress) {
                                progress = percentage;
                                if (listener != null) {
                                    listener.onProgress(progress);
                                }
                            }
                            tempBuffer = encoderBuff;

                            audioFrameInputTime += timeStampUsPerBuffer;
                        } else {
                            // Same short-remainder handling as above, reached when an encoder
                            // buffer was dequeued before the size check failed.
                            if (encoderBuff != null && encoderBuff.remaining() < encoderInputBuf.limit()) {//达不到编码器要求的长度，保存起来以备后面使用
                                if (decoderOutputDone) {
                                    int audioRemainDataLength = encoderBuff.remaining();
                                    byte[] audioRemainData = new byte[audioRemainDataLength];
                                    encoderBuff.get(audioRemainData);
                                    encoderInputBuf.position(0);
                                    encoderInputBuf.put(audioRemainData);
                                    audioEncoder.queueInputBuffer(audioEncoderInputBufIndex, 0, audioRemainDataLength, audioFrameInputTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    audioFrameInputTime += timeStampUsPerBuffer;
                                }
                                audioDecoder.releaseOutputBuffer(audioDecoderOutputBufferIndex, false);
                                audioDecoderOutputBufferInfo = new MediaCodec.BufferInfo();
                                audioDecoderOutputBufferIndex = -1;
                            } else if (encoderBuff == null) {
                                audioDecoder.releaseOutputBuffer(audioDecoderOutputBufferIndex, false);
                            }
                            tempBuffer = encoderBuff;
                        }
                    } else {
                        tempBuffer = encoderBuff;
                    }
                }
            }
            if (!audioEncoderDone) {
                int audioEncoderOutputBufferIndex = audioEncoder.dequeueOutputBuffer(audioEncoderOutputBufferInfo, DEQUEUE_TIMEOUT_US);
                if (audioEncoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Logger.i(LOG_TAG, "no audio encoder output buffer");
                } else if (audioEncoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    audioEncoderOutputBuffers = audioEncoder.getOutputBuffers();
                } else if (audioEncoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The encoder's real output format is known only here, so the audio track is
                    // added and the muxer started now; the video track was added earlier and video
                    // samples are written after this method returns.
                    MediaFormat encOutputFormat = audioEncoder.getOutputFormat();
                    audioTrackIndex = muxer.addTrack(encOutputFormat);
                    muxer.start();
                } else {
                    ByteBuffer encOutputBuffer = audioEncoderOutputBuffers[audioEncoderOutputBufferIndex];
                    if ((audioEncoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        audioEncoder.releaseOutputBuffer(audioEncoderOutputBufferIndex, false);
                    } else {
                        // Empty buffers are skipped; an end-of-stream flag ends the loop once that
                        // buffer is written and released.
                        if (audioEncoderOutputBufferInfo.size != 0) {
                            muxer.writeSampleData(audioTrackIndex, encOutputBuffer, audioEncoderOutputBufferInfo);
                        }
                        if ((audioEncoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            audioEncoderDone = true;
                        }
                        audioEncoder.releaseOutputBuffer(audioEncoderOutputBufferIndex, false);
                    }
                }
            }
        }
        audioEncoder.stop();
        audioEncoder.release();
        audioDecoder.stop();
        audioDecoder.release();
    }

    private void transcodeAudioWithSpeed(MediaExtractor audioExtractor, double speed, ProgressListener listener) throws IOException {
        // Without a muxer audio track there is nothing to encode into, and the output keeps only
        // the video.
        if (audioTrackIndex == -1)
            return;
        MediaCodecInfo codecInfo = findEncoder(audioMime);
        if (codecInfo == null) {
            Logger.e(LOG_TAG, "Unable to find an appropriate codec for ");
            return;
        }
        // Called without a null check, so the listener must be non-null here.
        listener.onProgress(20);
        long totalSize = videoDurationUs;
        if (!trimConfig.isMuted()) {
            if (trimConfig.getEndTime() > 0) {
                if (trimConfig.getStartTime() > 0) {
                    totalSize = (trimConfig.getEndTime() * 1000) - (trimConfig.getStartTime() * 1000);
                } else {
                    totalSize = trimConfig.getEndTime() * 1000;
                }
            } else if (trimConfig.getStartTime() > 0) {
                totalSize = videoDurationUs - ((int) (trimConfig.getStartTime() * 1000));
            }
        }
        //修改时长
        totalSize = (long) (totalSize / speed);
        //采样率
        int audioSampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        //通道数
        int audioChannelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        //输出格式
        MediaFormat outFormat = MediaFormat.createAudioFormat(audioMime, audioSampleRate, audioChannelCount);
        outFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE);
        outFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);

        //使用sonic处理音频
        byte[] bytesAudioBuff = new byte[4096];
        // Sonic changes the tempo of the decoded PCM by the speed factor, so the audio length
        // follows the rescaled video timeline.
        Sonic sonic = new Sonic(audioSampleRate, audioChannelCount);
        sonic.setSpeed((float) speed);

        MediaCodec audioEncoder = createEncoder(codecInfo, outFormat);
        MediaCodec audioDecoder = createDecoder(audioFormat);
        ByteBuffer[] audioDecoderInputBuffers = audioDecoder.getInputBuffers();
        ByteBuffer[] audioDecoderOutputBuffers = audioDecoder.getOutputBuffers();
        ByteBuffer[] audioEncoderInputBuffers = audioEncoder.getInputBuffers();
        ByteBuffer[] audioEncoderOutputBuffers = audioEncoder.getOutputBuffers();
        MediaCodec.BufferInfo audioDecoderOutputBufferInfo = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo audioEncoderOutputBufferInfo = new MediaCodec.BufferInfo();

        long audioBufferSize = audioEncoderInputBuffers[0].limit();
        // Same per-buffer duration as in transcodeAudio, assuming 16-bit PCM at the source sample
        // rate and channel count.
        long timeStampUsPerBuffer = 1000000L * audioBufferSize / (audioSampleRate * audioChannelCount * 2);

        boolean audioDecoderDone = false;
        boolean audioEncoderDone = false;

        audioExtractor.selectTrack(audioTrack);
        MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
        audioInfo.presentationTimeUs = 0L;
        long presentationTime = -1;

        //定位到裁剪起点
        if (!trimConfig.isMuted()) {
            audioExtractor.seekTo((trimConfig.getStartTime()) * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        } else {
            videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
        long audioInputTimestamp = 0;

        int inputStatus;
        int progress = 20;

        boolean decoderOutputDone = false;
        int audioDecoderOutputBufferIndex = -1;
        //上次未送入编码器的剩余数据
        ByteBuffer tempBuffer = null;

        ByteBuffer audioDecoderOutputBuffer = null;
        while (!audioEncoderDone) {
            if (!audioDecoderDone) {
                // 解码阶段
                // 1. Feed encoded data to the decoder's input
                inputStatus = audioDecoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                if (inputStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    //等待解码器获得数据
                    Logger.i(LOG_TAG, "no audio decoder input buffer");
                } else {
                    // 从MediaExtrator中读取的一帧
                    ByteBuffer inputBuffer = audioDecoderInputBuffers[inputStatus];
                    //读取一帧数据,并且获取这一帧的时长
                    int inputLength = audioExtractor.readSampleData(inputBuffer, 0);
                    presentationTime = audioExtractor.getSampleTime();
                    //超过时长的情况
                    if (!trimConfig.isMuted() && (trimConfig.getEndTime() * 1000) > 0 && presentationTime >= (trimConfig.getEndTime() * 1000)) {
                        Logger.i(LOG_TAG, "jdoe 超过时长 presentationTime:" + presentationTime + ",audioDuration:" + audioDurationUs);
                        // At the trim end an empty end-of-stream buffer ends decoder input,
                        // stamped with the scaled time.
                        audioDecoder.queueInputBuffer(inputStatus, 0, 0, (long) (presentationTime / speed), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        audioDecoderDone = true;
                    } else {
                        //时间戳按倍速缩放
                        long presentationTimeUs = (long) (presentationTime / speed);
                        if (inputLength >= 0) {//数据入列
                            audioDecoder.queueInputBuffer(inputStatus, 0, inputLength, presentationTimeUs, audioExtractor.getSampleFlags());
                            audioExtractor.advance();
                        }
                        audioDecoderDone = inputLength < 0;
                        if (audioDecoderDone) {//audio数据读取完毕 无法接收下一帧数据
                            audioDecoder.queueInputBuffer(inputStatus, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }
                    }
                }
            }
            // 2. Get a decoded sample from the decoder's output
            if (!decoderOutputDone && audioDecoderOutputBufferIndex == -1) {
                int decoderOutputIndex = audioDecoder.dequeueOutputBuffer(audioDecoderOutputBufferInfo, DEQUEUE_TIMEOUT_US);
                if (decoderOutputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    //解码器没有数据
                    Logger.i(LOG_TAG, "no audio decoder output buffer");
                } else if (decoderOutputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    //buffer发生变化 更新buffers数组
                    audioDecoderOutputBuffers = audioDecoder.getOutputBuffers();
                } else if (decoderOutputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    audioDecoder.getOutputFormat();
                } else {
                    audioDecoderOutputBuffer = audioDecoderOutputBuffers[decoderOutputIndex];
                    if ((audioDecoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Logger.i(LOG_TAG, "audio decoder: codec config buffer");
                        audioDecoder.releaseOutputBuffer(decoderOutputIndex, false);
                    } else {
                        audioDecoderOutputBufferIndex = decoderOutputIndex;
                    }
                }
            }
            // 3. Feed the decoded sample to the encoder's input
            feedEncoder:
            if (audioDecoderOutputBufferIndex != -1) {
                ByteBuffer encoderBuff;
                //有解码数据
                if (audioDecoderOutputBufferInfo != null) {
                    int decoderInfoFlags = audioDecoderOutputBufferInfo.flags;
                    long decoderInfoPresentationTimeUs = audioDecoderOutputBufferInfo.presentationTimeUs;
                    int decoderInfoSize = audioDecoderOutputBufferInfo.size;
                    if (decoderInfoSize >= 0) {
                        ByteBuffer decOutputBuffer = audioDecoderOutputBuffers[audioDecoderOutputBufferIndex].duplicate();
                        decOutputBuffer.position(audioDecoderOutputBufferInfo.offset);
                        decOutputBuffer.limit(audioDecoderOutputBufferInfo.offset + decoderInfoSize);

                        ByteBuffer decodedBuff = ByteBuffer.allocate(decOutputBuffer.limit());
                        decodedBuff.put(decOutputBuffer);
                        decodedBuff.flip();

                        byte[] decoderBuf = new byte[decodedBuff.remaining()];
                        int headerSize = decoderBuf.length;
                        decodedBuff.get(decoderBuf);
                        //给sonic喂数据
                        if (decoderInfoSize > 0) {
                            sonic.putBytes(decoderBuf, headerSize);
                        }

                        if ((audioDecoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            sonic.flush();
                            decoderOutputDone = true;
                        }
                        audioDecoderOutputBufferInfo = null;
                    }
                }
                //读取sonic数据
                int encoderBufLength = sonic.availableBytes();
                if (encoderBufLength > 0) {
                    if (bytesAudioBuff.length < encoderBufLength) {
                        bytesAudioBuff = new byte[(encoderBufLength * 2)];
                    }
                    sonic.receiveBytes(bytesAudioBuff, encoderBufLength);
                    if (tempBuffer == null) {
                        encoderBuff = ByteBuffer.allocate(encoderBufLength);
                        encoderBuff.put(bytesAudioBuff, 0, encoderBufLength);
                        encoderBuff.flip();
                    } else {
                        encoderBuff = ByteBuffer.allocate(tempBuffer.remaining() + encoderBufLength);
                        encoderBuff.put(tempBuffer);
                        encoderBuff.put(bytesAudioBuff, 0, encoderBufLength);
                        encoderBuff.flip();
                    }
                } else {
                    encoderBuff = tempBuffer;
                }

                // Below one encoder buffer: flushed with end of stream once decoding has ended,
                // otherwise the decoder buffer is released and the remainder copied into a compact
                // new buffer for the next pass.
                if (encoderBuff != null && encoderBuff.remaining() < audioEncoderInputBuffers[0].limit()) {
                    //达不到编码器要求的长度，保存起来以备后面使用
                    if (decoderOutputDone) {
                        int audioEncoderInputBufIndex = audioEncoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                        // No free encoder buffer: the bytes are kept and the decoder buffer stays
                        // held so the flush is retried on the next pass.
                        if (audioEncoderInputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            tempBuffer = encoderBuff;
                            break feedEncoder;
                        }
                        ByteBuffer encoderInputBuf = audioEncoderInputBuffers[audioEncoderInputBufIndex];
                        int audioRemainDataLength = encoderBuff.remaining();
                        byte[] audioRemainData = new byte[audioRemainDataLength];
                        encoderBuff.get(audioRemainData);
                        encoderInputBuf.position(0);
                        encoderInputBuf.put(audioRemainData);
                        audioEncoder.queueInputBuffer(audioEncoderInputBufIndex, 0, audioRemainDataLength, audioInputTimestamp, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        audioInputTimestamp += timeStampUsPerBuffer;
                    }
                    audioDecoder.releaseOutputBuffer(audioDecoderOutputBufferIndex, false);
                    audioDecoderOutputBufferInfo = new MediaCodec.BufferInfo();
                    if (encoderBuff.remaining() > 0) {
                        int remaining = encoderBuff.remaining();
                        byte[] remainData = new byte[remaining];
                        encoderBuff.get(remainData);
                        tempBuffer = ByteBuffer.allocate(remaining);
                        tempBuffer.put(remainData);
                        tempBuffer.flip();
                    } else {
                        tempBuffer = null;
                    }
                    audioDecoderOutputBufferIndex = -1;
                } else {
                    // Sends one full encoder buffer and keeps the rest of encoderBuff as the
                    // leftover for the next pass.
                    int audioEncoderInputBufIndex = audioEncoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                    if (audioEncoderInputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        ByteBuffer encoderInputBuf = audioEncoderInputBuffers[audioEncoderInputBufIndex];
                        if (encoderBuff != null && encoderBuff.remaining() >= encoderInputBuf.limit()) {
                            int inputBufLen = encoderInputBuf.limit();
                            byte[] inputBuf = new byte[inputBufLen];
                            encoderBuff.get(inputBuf);
                            encoderInputBuf.position(0);
                            encoderInputBuf.put(inputBuf);
                            audioEncoder.queueInputBuffer(audioEncoderInputBufIndex, 0, inputBufLen, audioInputTimestamp, 0);
                            Logger.i(LOG_TAG, "audioEncoder encoderInputBufferIndex:" + audioEncoderInputBufIndex + ";encodeCurrentTime:" + audioInputTimestamp);
                            // Audio fills 20 to 100 percent; 2.5 s of a 5 s scaled base gives 2.5
                            // * 80 / 5 + 20 = 60.
                            int percentage = (int) ((audioInputTimestamp * 80L) / (totalSize)) + 20;
                            if (percentage >= progress) {
                                progress = percentage;
                                if (listener != null) {
                                    listener.onProgress(progress);
                                }
                            }
                            audioInputTimestamp += timeStampUsPerBuffer;
                            tempBuffer = encoderBuff;
                        } else if (encoderBuff != null && encoderBuff.remaining() < encoderInputBuf.limit()) {//达不到编码器要求的长度，保存起来以备后面使用
                            // The same flush-or-keep handling as above, reached after an encoder
                            // buffer was already dequeued.
                            if (decoderOutputDone) {
                                int audioRemainDataLength = encoderBuff.remaining();
                                byte[] audioRemainData = new byte[audioRemainDataLength];
                                encoderBuff.get(audioRemainData);
                                encoderInputBuf.position(0);
                                encoderInputBuf.put(audioRemainData);
                                audioEncoder.queueInputBuffer(audioEncoderInputBufIndex, 0, audioRemainDataLength, audioInputTimestamp, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                audioInputTimestamp += timeStampUsPerBuffer;
                            }
                            audioDecoder.releaseOutputBuffer(audioDecoderOutputBufferIndex, false);
                            audioDecoderOutputBufferInfo = new MediaCodec.BufferInfo();
                            if (encoderBuff.remaining() > 0) {
                                int remaining = encoderBuff.remaining();
                                byte[] remainData = new byte[remaining];
                                encoderBuff.get(remainData);
                                tempBuffer = ByteBuffer.allocate(remaining);
                                tempBuffer.put(remainData);
                                tempBuffer.flip();
                            } else {
                                tempBuffer = null;
                            }
                            audioDecoderOutputBufferIndex = -1;

                        } else {
                            if (encoderBuff == null) {
                                // Sonic gave nothing yet: the empty buffer goes back to the
                                // encoder, carrying end of stream once the decoder has ended.
                                audioEncoder.queueInputBuffer(audioEncoderInputBufIndex, 0, 0, audioInputTimestamp, decoderOutputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                                audioDecoder.releaseOutputBuffer(audioDecoderOutputBufferIndex, false);
                                audioDecoderOutputBufferInfo = new MediaCodec.BufferInfo();
                                audioDecoderOutputBufferIndex = -1;
                            }
                            tempBuffer = encoderBuff;
                        }
                    } else {
                        tempBuffer = encoderBuff;
                    }
                }
            }
            if (!audioEncoderDone) {
                int audioEncoderOutputBufferIndex = audioEncoder.dequeueOutputBuffer(audioEncoderOutputBufferInfo, DEQUEUE_TIMEOUT_US);
                if (audioEncoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Logger.i(LOG_TAG, "no audio encoder output buffer");
                } else if (audioEncoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    //buffer发生变化 更新buffers数组
                    audioEncoderOutputBuffers = audioEncoder.getOutputBuffers();
                } else if (audioEncoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // No track is added here: the audio track was added by scanTracks from the
                    // source format before the muxer started.
                    audioEncoder.getOutputFormat();
                } else {
                    ByteBuffer encOutputBuffer = audioEncoderOutputBuffers[audioEncoderOutputBufferIndex];
                    if ((audioEncoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        //无效数据buffer
                        audioEncoder.releaseOutputBuffer(audioEncoderOutputBufferIndex, false);
                    } else {
                        // Encoded samples go to the muxer, and an end-of-stream flag ends the loop
                        // after that buffer is released.
                        if (audioEncoderOutputBufferInfo.size != 0) {
                            muxer.writeSampleData(audioTrackIndex, encOutputBuffer, audioEncoderOutputBufferInfo);
                        }
                        //最后一帧数据及编解码结束
                        if ((audioEncoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            audioEncoderDone = true;
                        }
                        audioEncoder.releaseOutputBuffer(audioEncoderOutputBufferIndex, false);
                    }
                }
            }
        }
        audioEncoder.stop();
        audioEncoder.release();
        audioDecoder.stop();
        audioDecoder.release();
    }

    /**
     * @param inputFile    输入文件
     * @param type         1正向闪现 2逆向闪现 3倒序闪现 4正序闪现
     * @param trackIndex   混合器轨道
     * @param timeStep     帧时间
     * @param outputFile
     * @param videoSamples 视频缓存索引
     * @param reporter     压缩进度监听
     * @throws IOException
     */
    private void writeFramesFromFile(String inputFile, int type, int trackIndex, long timeStep, MediaMuxer outputFile, List<MediaCodec.BufferInfo> videoSamples, ProgressListener reporter) throws IOException {
        // True means the pass reads the cache backward, moving the position back before each read;
        // false means it reads forward, moving the position on after each read.
        boolean needCopyFirstFrame = false;
        long copyPositionBeforeWrite = -1;
        int progress = 30;
        /**写入缓存数据 30%-60%*/
        if (reporter != null) {
            reporter.onProgress(30);
        }
        FileInputStream stream = new FileInputStream(inputFile);
        FileChannel channel = stream.getChannel();
        int sampleSize = videoSamples.size();
        int samples = sampleSize;
        // Types 3 and 4 replay the cached samples twice, once in each direction.
        if (type == 3 || type == 4) {
            samples = samples * 2;
        }
        long lastVideoPTS = 0;
        for (int i = 0; i < samples; i++) {
            //帧索引
            int videoSampleIndex = i;
            // With four samples the order is 0,1,2,3 for type 1; 3,2,1,0 for type 2;
            // 3,2,1,0,0,1,2,3 for type 3; and 0,1,2,3,3,2,1,0 for type 4.
            if (type == 2) {
                videoSampleIndex = sampleSize - i - 1;
            } else if (type == 1) {
                videoSampleIndex = i;
            } else if (type == 3) {
                if (i >= sampleSize) {
                    videoSampleIndex = i - sampleSize;
                } else {
                    videoSampleIndex = sampleSize - i - 1;
                }
            } else if (type == 4) {
                if (i >= sampleSize) {
                    videoSampleIndex = sampleSize - (i - sampleSize) - 1;
                } else {
                    videoSampleIndex = i;
                }
            }
            MediaCodec.BufferInfo videoInfo = videoSamples.get(videoSampleIndex);

            int size = videoInfo.size;//帧长度
            ByteBuffer videoBuffer = ByteBuffer.allocate(size);

            // Cache offsets are not stored; they follow from summing sample sizes, so a backward
            // pass starts at the file size minus the size of the last sample.
            if (type == 2) {
                if (i == 0) {
                    copyPositionBeforeWrite = channel.size() - size;
                    needCopyFirstFrame = true;
                }
            } else if (type == 1) {
                if (i == 0) {
                    copyPositionBeforeWrite = 0;
                    needCopyFirstFrame = false;
                }
            } else if (type == 3) {
                if (i == 0) {
                    copyPositionBeforeWrite = channel.size() - size;
                    needCopyFirstFrame = true;
                } else if (i == sampleSize) {
                    copyPositionBeforeWrite = 0;
                    needCopyFirstFrame = false;
                }
            } else if (type == 4) {
                if (i == 0) {
                    copyPositionBeforeWrite = 0;
                    needCopyFirstFrame = false;
                } else if (i == sampleSize) {
                    copyPositionBeforeWrite = channel.size() - size;
                    needCopyFirstFrame = true;
                }
            }
            // Backward reads after a pass's first sample step back by the current sample's size
            // before reading: with sizes 100, 200, 300 in a 600-byte file the reads start at 300,
            // then 100, then 0.
            if (needCopyFirstFrame && i != 0 && i != sampleSize) {
                copyPositionBeforeWrite = adjustPosition(type, copyPositionBeforeWrite, i, size, sampleSize);
            }
            channel.position(copyPositionBeforeWrite);
            //从通道中读取一帧
            channel.read(videoBuffer);
            videoBuffer.flip();

            //生成时间戳
            videoInfo.presentationTimeUs = lastVideoPTS;

            //写入混合器
            outputFile.writeSampleData(trackIndex, videoBuffer, videoInfo);

            //下次添加时间
            lastVideoPTS = (int) (lastVideoPTS + timeStep);

            // Forward passes move on by the size just read, giving the start of the next sample.
            if (!needCopyFirstFrame) {
                copyPositionBeforeWrite = adjustPosition(type, copyPositionBeforeWrite, i, size, sampleSize);
            }
            // This stage fills 30 to 60 percent; sample 50 of 100 gives 30 + 30 * 50 / 100 = 45.
            int percentage = (int) (30 + (30 * i) / (samples));
            if (percentage != progress) {
                progress = percentage;
                if (reporter != null) {
                    reporter.onProgress(progress);
                }
            }
        }
        channel.close();
    }

    /**
     * @param type          1正向闪现 2逆向闪现 3倒序闪现 4正序闪现
     * @param videoSampless 视频信息list
     * @param outputFile    videoTempPath
     * @param videoExtractor
     * @param videoTrack
     * @param timeStep
     * @return 返回当前视频缓存到的信息
     */
    public List<MediaCodec.BufferInfo> extractVideoFrames(int type, List<MediaCodec.BufferInfo> videoSampless, String outputFile, MediaExtractor videoExtractor, int videoTrack, long timeStep, ProgressListener reporter) throws IOException {
        List<MediaCodec.BufferInfo> videoSamples;

        // A non-empty list is returned as is and nothing is read or written, so the cache file for
        // this prefix must already hold those samples in the same order.
        if (videoSampless != null && videoSampless.size() > 0) {//如果传入的列表有数据
            videoSamples = videoSampless;
            if (reporter != null) {
                reporter.onProgress(30);
            }
        } else {
            // An empty list is filled in place, so the caller must pass a non-null list.
            videoSamples = videoSampless;

            long totalSize = videoDurationUs;
            // The caller doubled the duration for the two-pass types; halving restores one pass as
            // the progress base.
            if (type == 3 || type == 4) {
                totalSize = videoDurationUs / 2;
            }

            // Unlike the other exports, trim bounds here apply whatever isMuted() returns.
            if (trimConfig.getEndTime() > 0) {
                if (trimConfig.getStartTime() > 0) {
                    totalSize = (trimConfig.getEndTime() * 1000) - (trimConfig.getStartTime() * 1000);
                } else {
                    totalSize = trimConfig.getEndTime() * 1000;
                }
            } else if (trimConfig.getStartTime() > 0) {
                totalSize = totalSize - ((int) (trimConfig.getStartTime() * 1000));
            }

            if (trimConfig.getStartTime() > 0) {
                videoExtractor.seekTo(trimConfig.getStartTime() * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            } else {
                videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            MediaCodec.BufferInfo outInfo;
            FileOutputStream stream = new FileOutputStream(outputFile);
            FileChannel channel = stream.getChannel();

            long videoPTS = 0;
            int progress = 0;

            outInfo = new MediaCodec.BufferInfo();
            outInfo.presentationTimeUs = 0;
            while (true) {
                // A new buffer of the track's maximum input size for each sample, since each one
                // is written out in full before the next read.
                int sampleSize = videoMaxInputSize;
                ByteBuffer dstBuf = ByteBuffer.allocate(sampleSize);
                //入队
                int size = videoExtractor.readSampleData(dstBuf, 0);
                if (size < 0) {
                    videoExtractor.unselectTrack(videoTrack);
                    break;
                }
                int trackIndex = videoExtractor.getSampleTrackIndex();
                videoPTS = videoExtractor.getSampleTime();
                int sampleFlag = videoExtractor.getSampleFlags();
                if ((trimConfig.getEndTime() * 1000) > 0 && videoPTS >= (trimConfig.getEndTime() * 1000)) {
                    videoExtractor.unselectTrack(videoTrack);
                    break;
                }

                videoExtractor.advance();
                outInfo.offset = 0;
                outInfo.size = size;
                outInfo.flags = sampleFlag;

                // Setting the position to the sample size and flipping bounds the write to exactly
                // that sample's bytes.
                dstBuf.position(size);
                dstBuf.flip();
                channel.write(dstBuf);

                // Each entry records only size and flags; the file offset of an entry is the sum
                // of the sizes before it.
                videoSamples.add(outInfo);

                outInfo = new MediaCodec.BufferInfo();
                // Adding the step to a fresh BufferInfo gives it one step; writeFramesFromFile
                // overwrites these times anyway.
                outInfo.presentationTimeUs += timeStep;

                //规定视频缓存占40%
                int percentage = (int) (((videoPTS - trimConfig.getStartTime()) * 40) / (totalSize));
                if (percentage != progress) {
                    progress = percentage;
                    if (reporter != null) {
                        reporter.onProgress(progress);
                    }
                }
            }
            channel.close();
        }
        return videoSamples;
    }

    /**
     * 写入音频缓存数据
     *
     * @param inputFile      音频缓存文件路径
     * @param type           1正向闪现 2逆向闪现 3倒序闪现 4正序闪现
     * @param timeStep       音频帧间隔
     * @param audioSamppless 音频缓存索引
     * @throws IOException
     */
    private void writeAudioFramesFromFile(String inputFile, int type, long timeStep, List<MediaCodec.BufferInfo> audioSamppless, ProgressListener reporter) throws IOException {
        boolean needCopyFirstFrame = false;
        long copyPositionBeforeWrite = -1;
        // Mirrors writeFramesFromFile for the audio cache, writing into the audio muxer track.
        FileInputStream audioStream = new FileInputStream(inputFile);
        FileChannel audioChannel = audioStream.getChannel();
        int sampleSize = audioSamppless.size();
        int samples = sampleSize;
        // Types 3 and 4 play the audio twice, once in each direction, matching the video.
        if (type == 3 || type == 4) {
            samples = samples * 2;
        }
        long lastAudioPTS = 0;
        int progress = 80;
        for (int i = 0; i < samples; i++) {
            // Same index mapping as the video writer: reversed for type 2, reversed then forward
            // for 3, forward then reversed for 4.
            int videoSampleIndex = i;
            if (type == 2) {
                videoSampleIndex = sampleSize - i - 1;
            } else if (type == 1) {
                videoSampleIndex = i;
            } else if (type == 3) {
                if (i >= sampleSize) {
                    videoSampleIndex = i - sampleSize;
                } else {
                    videoSampleIndex = sampleSize - i - 1;
                }
            } else if (type == 4) {
                if (i >= sampleSize) {
                    videoSampleIndex = sampleSize - (i - sampleSize) - 1;
                } else {
                    videoSampleIndex = i;
                }
            }
            MediaCodec.BufferInfo audioInfo = audioSamppless.get(videoSampleIndex);

            int size = audioInfo.size;//帧长度
            ByteBuffer audioBuffer = ByteBuffer.allocate(size);

            // Backward passes start at the file size minus the last sample's size and step back by
            // each sample's size before reading.
            if (type == 2) {
                if (i == 0) {
                    copyPositionBeforeWrite = audioChannel.size() - size;
                    needCopyFirstFrame = true;
                }
            } else if (type == 1) {
                if (i == 0) {
                    copyPositionBeforeWrite = 0;
                    needCopyFirstFrame = false;
                }
            } else if (type == 3) {
                if (i == 0) {
                    copyPositionBeforeWrite = audioChannel.size() - size;
                    needCopyFirstFrame = true;
                } else if (i == sampleSize) {
                    copyPositionBeforeWrite = 0;
                    needCopyFirstFrame = false;
                }
            } else if (type == 4) {
                if (i == 0) {
                    copyPositionBeforeWrite = 0;
                    needCopyFirstFrame = false;
                } else if (i == sampleSize) {
                    copyPositionBeforeWrite = audioChannel.size() - size;
                    needCopyFirstFrame = true;
                }
            }
            if (needCopyFirstFrame && i != 0 && i != sampleSize) {
                copyPositionBeforeWrite = adjustPosition(type, copyPositionBeforeWrite, i, size, sampleSize);
            }
            audioChannel.position(copyPositionBeforeWrite);
            audioChannel.read(audioBuffer);

            audioBuffer.flip();

            // Audio times restart at 0 in fixed steps, overwriting the times stored in the list
            // entries.
            audioInfo.presentationTimeUs = lastAudioPTS;
            muxer.writeSampleData(audioTrackIndex, audioBuffer, audioInfo);

            lastAudioPTS = (int) (lastAudioPTS + timeStep);
            if (!needCopyFirstFrame) {
                copyPositionBeforeWrite = adjustPosition(type, copyPositionBeforeWrite, i, size, sampleSize);
            }
            // This stage fills 80 to 100 percent; sample 25 of 100 gives 80 + 20 * 25 / 100 = 85.
            int percentage = (int) (80 + (20 * i) / (samples));
            if (percentage != progress) {
                progress = percentage;
                if (reporter != null) {
                    reporter.onProgress(progress);
                }
            }
        }
        audioChannel.close();
    }

    /**
     * 提取音频缓存信息
     *
     * @param type           1正向闪现 2逆向闪现 3倒序闪现 4正序闪现
     * @param audioSamppless 音频缓存队列
     * @param outputFile     cachePath
     * @param timeStep       音频帧间隔
     * @return 返回缓存到的音频信息
     * @throws IOException
     */
    private List<MediaCodec.BufferInfo> extractAudioFrames(int type, List<MediaCodec.BufferInfo> audioSamppless, String outputFile, long timeStep, ProgressListener listener) throws IOException {
        List<MediaCodec.BufferInfo> audioSamples;

        // A non-empty list is reused without reading, so the audio cache file for this prefix must
        // already hold those samples in order.
        if (audioSamppless != null && audioSamppless.size() > 0) {
            audioSamples = audioSamppless;

            if (listener != null) {
                listener.onProgress(80);
            }
        } else {
            audioSamples = audioSamppless;

            // Same progress base as extractVideoFrames, halved back to one pass for types 3 and 4,
            // with trim bounds applied regardless of isMuted().
            long totalSize = videoDurationUs;
            if (type == 3 || type == 4) {
                totalSize = videoDurationUs / 2;
            }

            if (trimConfig.getEndTime() > 0) {
                if (trimConfig.getStartTime() > 0) {
                    totalSize = (trimConfig.getEndTime() * 1000) - ((int) (trimConfig.getStartTime() * 1000));
                } else {
                    totalSize = trimConfig.getEndTime() * 1000;
                }
            } else if (trimConfig.getStartTime() > 0) {
                totalSize = totalSize - (int) (trimConfig.getStartTime() * 1000);
            }

            // The audio track is the one selected on the shared extractor at this point, so the
            // seek positions the audio samples at the trim start.
            if (trimConfig.getStartTime() > 0) {
                videoExtractor.seekTo(trimConfig.getStartTime() * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            } else {
                videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            MediaCodec.BufferInfo outInfo;
            FileOutputStream stream = new FileOutputStream(outputFile);
            FileChannel channel = stream.getChannel();

            long videoPTS = 0;
            int progress = 60;

            //填充
            outInfo = new MediaCodec.BufferInfo();
            outInfo.presentationTimeUs = 0;
            while (true) {
                // Sized by the audio track's KEY_MAX_INPUT_SIZE read in scanTracks.
                int sampleSize = audioMaxInputSize;
                ByteBuffer dstBuf = ByteBuffer.allocate(sampleSize);
                //入队
                int size = videoExtractor.readSampleData(dstBuf, 0);
                if (size < 0) {
                    videoExtractor.unselectTrack(audioTrack);
                    break;
                }
                int trackIndex = videoExtractor.getSampleTrackIndex();
                videoPTS = videoExtractor.getSampleTime();
                int sampleFlag = videoExtractor.getSampleFlags();
                if ((trimConfig.getEndTime() * 1000) > 0 && videoPTS >= (trimConfig.getEndTime() * 1000)) {
                    videoExtractor.unselectTrack(audioTrack);
                    break;
                }

                videoExtractor.advance();
                outInfo.offset = 0;
                outInfo.size = size;
                outInfo.flags = sampleFlag;

                // The position and flip bound the write to the sample's own bytes, so the cache
                // holds samples back to back.
                dstBuf.position(size);
                dstBuf.flip();
                channel.write(dstBuf);

                // As with video, only size and flags are recorded; offsets follow from the order
                // and sizes.
                audioSamples.add(outInfo);

                outInfo = new MediaCodec.BufferInfo();
                outInfo.presentationTimeUs += timeStep;

                //规定音频缓存占20%
                int percentage = (int) (((videoPTS - trimConfig.getStartTime()) * 20) / (totalSize)) + 60;
                if (percentage != progress) {
                    progress = percentage;
                    if (listener != null) {
                        listener.onProgress(progress);
                    }
                }
            }
            channel.close();
        }

        return audioSamples;
    }

    private void prepareTracks() {
        // Speed 1 adds the video track with its frame rate unchanged.
        scanTracks(1);
    }

    /**
     * @param speed 播放倍速，1为原速
     */
    private void scanTracks(double speed) {

        // Every video track is added to the muxer, but videoTrack and videoTrackIndex keep the
        // last one seen.
        for (int trackIndex = 0; trackIndex < videoExtractor.getTrackCount(); trackIndex++) {
            try {
                MediaFormat format = videoExtractor.getTrackFormat(trackIndex);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    videoTrack = trackIndex;
                    videoMime = mime;
                    videoFormat = format;

                    format.getInteger(MediaFormat.KEY_WIDTH);
                    format.getInteger(MediaFormat.KEY_HEIGHT);
                    videoMaxInputSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    videoDurationUs = format.getLong(MediaFormat.KEY_DURATION);
                    format.setInteger(MediaFormat.KEY_ROTATION, 0);
                    // The advertised frame rate follows the speed, so 30 frames per second at
                    // speed 2 becomes 60 when timestamps are compressed by the same factor.
                    if (speed != 1) {
                        int realFrameRate = format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
                        realFrameRate = (int) (realFrameRate * speed);//视频加速的时候，帧数也要变化
                        format.setInteger(MediaFormat.KEY_FRAME_RATE, realFrameRate);
                    }
                    videoTrackIndex = muxer.addTrack(format);
                } else if (mime.startsWith("audio/")) {
                    //添加音频轨道
                    audioMime = mime;
                    aacProfile = format.containsKey(MediaFormat.KEY_AAC_PROFILE) ? format.getInteger(MediaFormat.KEY_AAC_PROFILE) : DEFAULT_AAC_PROFILE;
                    audioDurationUs = format.getLong(MediaFormat.KEY_DURATION);
                    // The first audio track becomes the audio source; later audio tracks reach the
                    // else branch and keep that format.
                    if (audioFormat == null) {
                        audioTrack = trackIndex;
                        audioFormat = format;
                        audioExtractor = videoExtractor;

                        int audioSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        int audioChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        audioMaxInputSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    } else {
                        //如果传进来了音轨，就用传进来的
                        int audioSampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        int audioChannelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        audioMaxInputSize = audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                        // For later audio tracks the muxer gets a fresh format built from the
                        // first audio track's sample rate and channel count, with the fixed bit
                        // rate and profile.
                        format = MediaFormat.createAudioFormat(audioMime, audioSampleRate, audioChannelCount);
                        format.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE);
                        format.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
                    }
                    // Each audio track is added while keepAudio is true, and audioTrackIndex keeps
                    // the last added.
                    if (keepAudio) audioTrackIndex = muxer.addTrack(format);
                }
            } catch (Exception e) {
                Logger.e(LOG_TAG, " read error " + e.getMessage());
            }
        }
    }

    private void openAudioSource(String audioFile) throws IOException {
        if (null == audioFile)
            return;
        // Replaces any audioExtractor with a new one on the given file; exportVideo later selects
        // audioTrack on it.
        audioExtractor = new MediaExtractor();
        audioExtractor.setDataSource(audioFile);
        // Every audio track overwrites audioTrack and audioFormat, so the last audio track in the
        // file is used.
        for (int trackIndex = 0; trackIndex < audioExtractor.getTrackCount(); trackIndex++) {
            MediaFormat format = audioExtractor.getTrackFormat(trackIndex);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                audioTrack = trackIndex;
                audioFormat = format;
                int audioSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int audioChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }
        }
    }

    private MediaFormat findAudioTrack(MediaExtractor extractor) {
        for (int trackIndex = 0; trackIndex < extractor.getTrackCount(); trackIndex++) {
            try {
                MediaFormat format = extractor.getTrackFormat(trackIndex);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    audioTrack = trackIndex;
                    return format;
                }
            } catch (Exception e) {
                Logger.e(LOG_TAG, " read error " + e.getMessage());
            }
        }
        return null;
    }

    private MediaCodec createDecoder(MediaFormat sourceFormat) throws IOException {
        // The decoder is chosen by the source MIME, configured without a surface so its output is
        // PCM in byte buffers, and started before it is returned.
        MediaCodec decoder = MediaCodec.createDecoderByType(getMime(sourceFormat));
        decoder.configure(sourceFormat, null, null, 0);
        decoder.start();
        return decoder;
    }

    private MediaCodec createEncoder(MediaCodecInfo codecInfo, MediaFormat format) throws IOException {
        String codecName = codecInfo.getName();
        // Created by the exact name findEncoder returned, configured for encoding and started, so
        // the caller can dequeue buffers at once.
        MediaCodec encoder = MediaCodec.createByCodecName(codecName);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        return encoder;
    }

    private static String getMime(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }


    private static MediaCodecInfo findEncoder(String mime) {
        // Returns the first encoder in list order that names the MIME, compared without case, or
        // null when none does.
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) continue;

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mime))
                    return codecInfo;
            }
        }
        return null;
    }

    /**
     * These are the semi-planar YUV 4:2:0 layouts, the interleaved chroma that argbToYuv420
     * writes, accepted for the encoder.
     */
    private static boolean isSupportedColorFormat(int colorFormat) {
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                return true;
            default:
                return false;
        }
    }

    private static int selectColorFormat(MediaCodecInfo codecInfo, String mime) {
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mime);
        // Checks the codec's formats in its own order, so the codec's preference decides among the
        // accepted layouts; 0 means none of them is offered.
        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            int colorFormat = capabilities.colorFormats[i];
            if (isSupportedColorFormat(colorFormat)) {
                return colorFormat;
            }
        }
        return 0;
    }

    public byte[] loadCoverFrame() {
        if (cachedFrame != null) {
            return cachedFrame;
        }
        // inScaled false keeps the resource at its own pixel size instead of scaling it for the
        // screen density, before the scaler sets the final size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap bmp = BitmapFactory.decodeResource(MyApp.getAppContext().getResources(), R.mipmap.ic_launcher, options);
        // Scaled to the video's width and height, which reencodeVideo sets before the first cover
        // frame is requested, so the YUV frame matches the encoder's frame size.
        bmp = BitmapScaler.scale(bmp, videoWidth, videoHeight);
        cachedFrame = bitmapToYuv(bmp.getWidth(), bmp.getHeight(), bmp);
        return cachedFrame;
    }

    private static byte[] bitmapToYuv(int width, int height, Bitmap b) {
        int[] rgb = new int[width * height];
        // Reads all pixels into one packed ARGB int per pixel, row by row with a stride equal to
        // the width.
        b.getPixels(rgb, 0, width, 0, 0, width, height);
        byte[] yuv = argbToYuv420(rgb, width, height);
        // The bitmap is recycled after its pixels are read, so the caller must not use it
        // afterwards.
        b.recycle();
        return yuv;
    }

    public static byte[] argbToYuv420(int[] rgb, int width, int height) {
        int frameSize = width * height;
        // A full Y plane plus a half-size plane of interleaved U and V pairs; 1280 x 720 needs
        // 921600 + 460800 = 1382400 bytes.
        byte[] yuv = new byte[frameSize * 3 / 2];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int pointer = j * width + i;
                int R, G, B;
                // Alpha is masked off; only the red, green and blue channels take part.
                R = ((rgb[pointer] & 0x00FFFFFF) >> 16) & 0xFF;
                G = ((rgb[pointer] & 0x00FFFFFF) >> 8) & 0xFF;
                B = (rgb[pointer] & 0x00FFFFFF) & 0xFF;
                // Integer BT.601 limited-range conversion: the +128 rounds before the shift by 8,
                // and Y is clamped to 16 to 255, U and V to 0 to 255.
                int Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                int U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                int V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                Y = Y < 16 ? 16 : (Y > 255 ? 255 : Y);
                U = U < 0 ? 0 : (U > 255 ? 255 : U);
                V = V < 0 ? 0 : (V > 255 ? 255 : V);
                yuv[pointer] = (byte) Y;
                // All four pixels of a 2 x 2 block write the same U,V slot, so the bottom-right
                // pixel's chroma is the one kept, with U before V.
                yuv[frameSize + (j >> 1) * width + (i & ~1) + 0] = (byte) U;
                yuv[frameSize + (j >> 1) * width + (i & ~1) + 1] = (byte) V;
            }
        }
        return yuv;
    }

    /***
     *
     * @param type 1正向闪现 2逆向闪现 3倒序闪现 4正序闪现
     * @return position
     */
    private long adjustPosition(int type, long copyPositionBeforeWrite, int i, int size, int sampleSize) {
        // Moves the read position by one sample: forward passes add the size, backward passes
        // subtract it, and types 3 and 4 change direction once i reaches sampleSize.
        long position = copyPositionBeforeWrite;
        if (type == 2) {
            position = position - size;
        } else if (type == 1) {
            position = position + size;
        } else if (type == 3) {
            if (i >= sampleSize) {
                position = position + size;
            } else {
                position = position - size;
            }
        } else if (type == 4) {
            if (i >= sampleSize) {
                position = position - size;
            } else {
                position = position + size;
            }
        } else {
            // An unknown type resets the position to the start of the file.
            position = 0;
        }
        return position;
    }
}
