/*
 * Edits and previews a short video by indexing its samples instead of rewriting them: loadSource
 * transcodes the input once into a cache file, appends its compressed video samples to one temp
 * file and its decoded PCM audio to another, and records each sample as a FrameChunk with offset,
 * size, timestamp and flags. Clip, reverse, repeat and append edits rewrite the videoFrames and
 * audioFrames lists, while applySpeed and mixMusic also write a new PCM file and point audioPath
 * at it. Playback runs two threads. One feeds a MediaCodec that renders to the given Surface,
 * paced by the wall clock. The other writes PCM to an AudioTrack, through Sonic when the speed is
 * not 1. The two threads share the paused, stopped and released flags and wait on pauseLock.
 * export decodes the indexed video through OutputSurface into an AVC encoder's InputSurface,
 * encodes the PCM as AAC and muxes both into an MP4. loadSource must run first, since the other
 * steps use the frame gaps, chunk size and audio layout it sets.
 */
package com.lordavia.shortvideoeditor.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.lordavia.common.MyApp;
import com.lordavia.common.StorageDirs;
import com.lordavia.core.service.Logger;
import com.lordavia.shortvideoeditor.audio.AudioConverter;
import com.lordavia.shortvideoeditor.audio.AudioProcessException;
import com.lordavia.shortvideoeditor.audio.decode.AndroidAudioDecoder;
import com.lordavia.shortvideoeditor.gles.InputSurface;
import com.lordavia.shortvideoeditor.gles.OutputSurface;
import com.lordavia.sonic.Sonic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.cyberagent.android.gpuimage.b.a_2.a_3;

public class VideoEditorPlayer implements VideoEditorApi, VideoEditorCallback {
    private static final String LOG_TAG = "VideoEditorPlayer";
    /**
     * Divides durationUs in getDuration to turn microseconds into the milliseconds the player API
     * reports.
     */
    private static final long MICROS_PER_MILLI = 1000;

    private static final String MIME_VIDEO_PREFIX = "video/";
    private static final String MIME_AUDIO_PREFIX = "audio/";
    /**
     * Static counter that buildTempPath appends and increments on each call, so repeated calls
     * with the same source and suffix, from any instance, get distinct names.
     */
    private static int fileSequence;
    /**
     * sourcePath is the transcoded cache file, videoPath the file every video sample is appended
     * to, and audioPath the PCM file that audioFrames currently index; applySpeed and mixMusic
     * point audioPath at a new file.
     */
    private String sourcePath;
    private String videoPath;
    private String audioPath;

    private MediaFormat videoFormat;
    private MediaCodec videoDecoder;
    private Surface outputSurface;
    /**
     * Set by the video thread when it ends; together with audioFinished it decides when
     * notifyCompletion reports.
     */
    private boolean videoFinished;

    /**
     * Timeline length in microseconds. After clip, repeat, append and discard it is the last video
     * chunk's timestamp plus one frame gap, e.g. 9,960,000 + 40,000 = 10,000,000.
     */
    private long durationUs = 0;
    /**
     * Index of the compressed video samples in videoPath, in playback order; each chunk's offset
     * and size locate its bytes, so edits reorder or drop entries without touching the file.
     */
    private List<FrameChunk> videoFrames = new ArrayList<>();
    /**
     * One list per clip appended since the last keepJoints, holding the same chunk objects that
     * were added to videoFrames, so discardJoints can take exactly those out again.
     */
    private List<List<FrameChunk>> videoFrameGroups = new ArrayList<>();
    private List<String> segmentPaths = new ArrayList<>();
    /**
     * Pending seek in milliseconds for the video thread, -1 for none; the thread acts only on
     * values above 0 and then resets it.
     */
    private int seekPosition = -1;
    /**
     * Gap in microseconds between the first two video samples, taken as the gap of every frame
     * when milliseconds are turned into indices and when durations are extended by one frame.
     */
    private long videoFrameTime = 0;

    private MediaFormat audioFormat;
    private AudioTrack audioTrack;
    /**
     * Index of PCM chunks in audioPath; chunks cut by the decoder, by appendVideo and by mixMusic
     * all have audioBufferSize bytes, and applySpeed may add one shorter tail chunk.
     */
    private List<FrameChunk> audioFrames = new ArrayList<>();
    private List<List<FrameChunk>> audioFrameGroups = new ArrayList<>();
    private List<String> audioPathHistory = new ArrayList<>();

    /**
     * audioSeekPosition is the audio thread's own pending seek, audioFrameTime the gap between the
     * first two PCM chunks and audioBufferSize the byte size of the first chunk, the unit that
     * inserted and mixed audio is cut into.
     */
    private int audioSeekPosition = -1;
    private long audioFrameTime = 0;
    private int audioBufferSize = 0;
    private boolean audioFinished;

    /**
     * Speed used live by both playback threads; applySpeed bakes it into the index and PCM and
     * resets it to 1.
     */
    private float playbackSpeed = 1.0f;
    private Sonic sonic;                        // 音频时间拉伸处理器
    /**
     * PCM layout of the decoded source audio, set when the decoder reports its output format;
     * bytesPerSample is the bit width divided by 8, so 2 when the format gives none.
     */
    private int sampleRate;
    private int channelCount;
    private int bytesPerSample;
    private int aacProfile;

    /**
     * True from the first play until both threads finish; play starts new threads only while it is
     * false.
     */
    private boolean started = false;
    private final Object pauseLock = new Object();
    /**
     * Flags read by both playback threads; each method that changes them so a thread must leave a
     * wait follows with notifyAll on pauseLock.
     */
    private AtomicBoolean paused = new AtomicBoolean();
    private AtomicBoolean stopped = new AtomicBoolean(false);
    private AtomicBoolean released = new AtomicBoolean(false);
    /**
     * Playback and export volume; export scales each PCM sample by it, and mixMusic resets it to 1
     * after baking its volumes into the new PCM.
     */
    private float volume = 1.0f;
    /**
     * Playback stops at the first chunk whose timestamp reaches this many milliseconds; 0 or less
     * means no limit.
     */
    private int endLimitMs = -1;
    private int reserved = 0;

    private StopListener preparedListener;
    private StartListener completionListener;
    private CompletionListener releaseCallback;
    private ErrorListener errorListener;
    private InfoListener videoSizeListener;         // 获取视频信息接口

    /**
     * Position in milliseconds of the frame being shown, written by the video thread and read by
     * getCurrentPosition.
     */
    private int currentPosition;
    private OnProgressListener positionListener;
    /**
     * Position last sent to the position listener, used to skip reports of less than 100 ms of
     * change.
     */
    private int lastReportedPosition = 0;
    /**
     * Read by the playback threads on every chunk to walk the lists from the end; applyReverse
     * makes the order permanent and clears it.
     */
    private boolean reversed = false;
    /**
     * Repeat range in milliseconds, -1 when unset; the playback threads jump back to cutStart when
     * a chunk reaches cutEnd.
     */
    private int cutStart = -1;
    private int cutEnd = -1;

    /**
     * Progress state for mixMusic: baseProgress is where the current stage starts and
     * mergeProgress the last value sent.
     */
    private int mergeProgress = 0;
    private float baseProgress = 0;
    private int videoWidth;
    private int videoHeight;

    /**
     * Passed to OutputSurface during export and used in the exported temp file's name.
     */
    private a_3 filterType = a_3.NORMAL;

    /**
     * Progress range state shared by appendVideo and writeAudioFrames; progress holds the last
     * value reported so each value is sent once.
     */
    private int progressSpan = 80;
    private int progressOffset = 10;
    private int progress = 0;

    /**
     * Discards the clips inserted since the joint was last kept: their chunks leave both lists,
     * and the video is as it was before the inserts.
     */
    @Override
    public void discardJoints() {
        // Removing each appended group by its chunk objects leaves the original chunks and their
        // order as they were.
        for (List<FrameChunk> group : videoFrameGroups) {
            videoFrames.removeAll(group);
        }
        for (List<FrameChunk> group : audioFrameGroups) {
            audioFrames.removeAll(group);
        }
        // Clearing the groups must follow the removal, since the groups are what says which chunks
        // to take out.
        keepJoints();
        // An empty list leaves a duration of 0; otherwise it is the last remaining video timestamp
        // plus one frame gap.
        durationUs = videoFrames.isEmpty() ? 0 : videoFrames.get(videoFrames.size() - 1).timestamp + videoFrameTime;
    }

    /**
     * Keeps the inserted clips; a later discard no longer removes them.
     */
    @Override
    public void keepJoints() {
        videoFrameGroups.clear();
        audioFrameGroups.clear();
    }

    /**
     * 加载源视频：解析视频帧并解码音频
     */
    @Override
    public void loadSource(final String path, final ProgressListener progressListener) throws Exception {
        // The cache file is named by the string Md5Utils.md5File returns for the input, so a later
        // load of a file giving the same string finds it and skips transcoding.
        String md5 = Md5Utils.md5File(new File(path));
        File cacheFile = new File(StorageDirs.getVideoCacheDir(MyApp.getAppContext()), md5 + ".parsed");
        String outPath = cacheFile.getAbsolutePath();
        boolean isCached = true;
        if (!cacheFile.exists()) {
            //转码
            new VideoDecoder().transcode(path, outPath, new ProgressListener() {
                @Override
                public void onStageChanged(int stage) {

                }

                @Override
                public void onProgress(int progress) {
                    progressListener.onProgress(progress * 80 / 100);
                }

                @Override
                public void onComplete() {

                }
            });
            // An uncached load moves the later progress ranges: video indexing then reports 80..90
            // and audio decoding 90..100, instead of 0..50 and 50..100.
            isCached = false;
        }
        sourcePath = outPath;
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(outPath);
        // Both indices stay 0 when no track of that type exists, and with several tracks of one
        // type the last one wins.
        int videoTrackIndex = 0;
        int audioTrackIndex = 0;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith(MIME_VIDEO_PREFIX)) {
                // The duration is scaled by the current speed. Example: 10,000,000 µs at speed 2 gives
                // 5,000,000.
                durationUs = (int) (format.getLong(MediaFormat.KEY_DURATION) / playbackSpeed);
                videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                this.videoFormat = format;
                videoTrackIndex = i;
            } else if (mime.startsWith(MIME_AUDIO_PREFIX)) {
                this.audioFormat = format;
                audioTrackIndex = i;
            }
        }
        // extractVideoFrames unselects the video track when it ends, so after the next selectTrack
        // only the audio track is read.
        extractor.selectTrack(videoTrackIndex);
        // The temp name comes from buildTempPath on the string from md5File; when that string has
        // no slash or dot, the name keeps all but its last character and adds the counter and
        // suffix.
        videoPath = StorageDirs.getVideoTempDir(MyApp.getAppContext()) + File.separator + buildTempPath(md5, "video_frame");
        // Samples are appended to videoPath, so chunk offsets are positions in that file.
        videoFrames.addAll(extractVideoFrames(videoPath, extractor, videoTrackIndex, progressListener, isCached, true));

        audioPath = StorageDirs.getVideoTempDir(MyApp.getAppContext()) + File.separator + buildTempPath(md5, "audio_frame");
        extractor.selectTrack(audioTrackIndex);
        //解码音频
        audioFrames.addAll(decodeAudioFrames(this, audioPath, extractor, audioTrackIndex, progressListener, isCached));

        //计算每帧间的时间差，用来变速处理使用
        videoFrameTime = videoFrames.get(1).timestamp - videoFrames.get(0).timestamp;
        audioFrameTime = audioFrames.get(1).timestamp - audioFrames.get(0).timestamp;
        // The decoder cuts every source chunk to this size, so it is the chunk size later inserts
        // and mixes follow.
        audioBufferSize = audioFrames.get(0).size;
        Logger.debug("mVideoFrameInfoList:" + videoFrames.size() + "  mAudioFrameInfoList:" + audioFrames.size()
                + "  videoFrameTime:" + videoFrameTime + "  audioFrameTime:" + audioFrameTime);
        progressListener.onProgress(100);
        extractor.release();
    }

    /**
     * Builds a file name from the part of srcPath between its last slash, which is kept, and its
     * last dot, then appends a dot, the counter and the suffix. Example: /a/b/clip.mp4 with
     * counter 3 and suffix speed gives /clip.3_speed. Without a dot the end index is length - 1,
     * so the last character is dropped. The leading slash lets callers join it to a directory
     * without a separator.
     */
    private static String buildTempPath(String srcPath, String postFix) {
        int tmpPathStartIndex = srcPath.lastIndexOf("/") < 0 ? 0 : srcPath.lastIndexOf("/");
        int tmpPathEndIndex = srcPath.lastIndexOf(".") < 0 ? srcPath.length() - 1 : srcPath.lastIndexOf(".");
        return srcPath.substring(tmpPathStartIndex, tmpPathEndIndex) + "." + (fileSequence++) + "_" + postFix;
    }

    /**
     * 解析视频的帧信息，并把帧数据追加写入文件
     *
     * @param trackIndex       视频轨道
     * @param progressListener ：进度回调
     * @param isCached         ：true:之前处理过，false:刚转码
     * @param isOriginal       ：true:源视频，false:插入的视频
     */
    private static List<FrameChunk> extractVideoFrames(String savePath, MediaExtractor extractor, int trackIndex,
                                                       ProgressListener progressListener, boolean isCached, boolean isOriginal) throws IOException {
        // Progress ranges: an uncached source reports 80..90, an uncached insert 40..50, a cached
        // source 0..50 and a cached insert 0..10. lastProgress starts at the range's first value
        // so that value is not sent again.
        int progressSpan = 10;
        int cachedSpan = isOriginal ? 50 : 10;
        int progressOffset = 40;
        int lastProgress = 80;
        if (!isCached) {
            if (isOriginal) {
                progressOffset = 80;
            } else {
                lastProgress = progressOffset;
            }
        } else {
            progressSpan = cachedSpan;
            progressOffset = 0;
            lastProgress = progressOffset;
        }
        List<FrameChunk> frameInfoList = new ArrayList<>();
        MediaFormat videoFormat = extractor.getTrackFormat(trackIndex);
        long trackDurationUs = videoFormat.getLong(MediaFormat.KEY_DURATION);
        // The track format must carry KEY_MAX_INPUT_SIZE, which sizes the buffer each sample is
        // read into.
        int maxInputSize = videoFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        // Opened for append and positioned at the current length, so an inserted clip's samples
        // follow those already in the file and the first new chunk starts at that length.
        FileChannel fcOut = new FileOutputStream(savePath, true).getChannel();
        FrameChunk newInfo = new FrameChunk();
        newInfo.timestamp = 0;
        fcOut.position(new File(savePath).length());
        newInfo.offset = fcOut.position();
        //一次只取一帧
        int progress;
        while (true) {
            // A fresh buffer per sample, since each one is written out before the next read.
            ByteBuffer buff = ByteBuffer.allocate(maxInputSize);
            int sampleSize = extractor.readSampleData(buff, 0);
            // A negative size means the track has no more samples; unselecting it lets a later
            // selectTrack on the same extractor read only the new track.
            if (sampleSize < 0) {
                extractor.unselectTrack(trackIndex);
                break;
            }
            long timeUs = extractor.getSampleTime();
            int flags = extractor.getSampleFlags();
            // Time and flags are read before advance, which moves the extractor to the next
            // sample.
            extractor.advance();

            newInfo.size = sampleSize;
            newInfo.flags = flags;
            newInfo.timestamp = timeUs;
            // readSampleData leaves the position at 0, so it is set to the sample size and flipped
            // to write exactly the sample's bytes.
            buff.position(sampleSize);
            buff.flip();

            fcOut.write(buff);
            frameInfoList.add(newInfo);

            //回调进度
            progress = (int) (timeUs * progressSpan / trackDurationUs) + progressOffset;
            if (lastProgress != progress) {
                if (null != progressListener)
                    progressListener.onProgress(progress);
                lastProgress = progress;
            }

            // Chunks are contiguous: the next offset is this one plus its size, e.g. 1,000 + 300 =
            // 1,300.
            long lastOffset = newInfo.offset;
            newInfo = new FrameChunk();
            newInfo.offset = lastOffset + sampleSize;
        }
        fcOut.close();
        return frameInfoList;
    }

    /**
     * 音频解码为PCM，按第一次输出的大小切分成帧
     *
     * @param savePath         音频解码输出文件
     * @param trackIndex       音轨
     */
    private static List<FrameChunk> decodeAudioFrames(VideoEditorPlayer player, String savePath, MediaExtractor extractor, int trackIndex,
                                                      ProgressListener progressListener, boolean isCached) throws IOException {
        // Progress ranges: 90..100 after a fresh transcode, 50..100 for a cached source.
        int progressOffset = 90;
        int progressSpan = 50;
        if (!isCached) {
            progressSpan = 10;
        } else {
            progressOffset = 50;
        }
        List<FrameChunk> frameInfoList = new ArrayList<>();
        MediaFormat track = extractor.getTrackFormat(trackIndex);
        long trackDurationUs = track.getLong(MediaFormat.KEY_DURATION);
        track.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);

        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        FileChannel fcOut = new FileOutputStream(savePath, true).getChannel();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.presentationTimeUs = 0;

        MediaCodec decoder = MediaCodec.createDecoderByType(track.getString(MediaFormat.KEY_MIME));
        decoder.configure(track, null, null, 0);
        decoder.start();
        // The older buffer-array API; the output array is fetched again when the decoder reports
        // its buffers changed.
        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
        ByteBuffer[] decoderOutputBuffers = decoder.getOutputBuffers();
        boolean isInputDone = false;
        boolean isOutputDone = false;

        FrameChunk newInfo;
        int frameSize = 0;
        long pendingBytes = 0;
        long frameOffset = 0;

        //解码输出进度
        int progress = progressOffset;
        while (!isOutputDone) {
            if (!isInputDone) {
                // Waits up to 1,000 µs for an input buffer; when none is free this pass only
                // drains output.
                int inputIndex = decoder.dequeueInputBuffer(1000);
                if (inputIndex >= 0) {
                    ByteBuffer inputBuffer = decoderInputBuffers[inputIndex];
                    int sampleSize = extractor.readSampleData(inputBuffer, 0);
                    if (sampleSize < 0) {
                        // 把EOS标志传给解码器，之后会从dequeueOutputBuffer再次拿到
                        extractor.unselectTrack(trackIndex);
                        Logger.debug("VideoEditorPlayer", "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                        decoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        isInputDone = true;
                    } else {
                        // The extractor's sample time goes with the data so output buffers carry
                        // presentation times.
                        decoder.queueInputBuffer(inputIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }

                }
            }
            // Waits up to 10 ms for output; INFO_TRY_AGAIN_LATER skips the switch and the
            // end-of-stream check.
            int decoderStatus = decoder.dequeueOutputBuffer(info, 10000);
            if (decoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER) {
                switch (decoderStatus) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        Logger.debug("VideoEditorPlayer",
                                "INFO_OUTPUT_BUFFERS_CHANGED");
                        decoderOutputBuffers = decoder.getOutputBuffers();
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        // The output format, not the track format, decides the PCM layout:
                        // channels default to 1, the bit width to 16 bits and the AAC profile to
                        // LC. The player uses these for the AudioTrack, Sonic, decoding of
                        // inserted and music audio, and the export encoder.
                        if (player != null) {
                            player.sampleRate = decoder.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE);
                            player.channelCount = decoder.getOutputFormat().containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                                    ? decoder.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
                            player.bytesPerSample = (decoder.getOutputFormat().containsKey("bit-width")
                                    ? decoder.getOutputFormat().getInteger("bit-width") : 16) / 8;
                            player.aacProfile = decoder.getOutputFormat().containsKey(MediaFormat.KEY_AAC_PROFILE)
                                    ? decoder.getOutputFormat().getInteger(MediaFormat.KEY_AAC_PROFILE) : MediaCodecInfo.CodecProfileLevel.AACObjectLC;
                            player.audioFormat = decoder.getOutputFormat();
                        }
                        Logger.debug("VideoEditorPlayer", "INFO_OUTPUT_FORMAT_CHANGED format : " + decoder.getOutputFormat());
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        Logger.debug("VideoEditorPlayer", "INFO_TRY_AGAIN_LATER");
                        break;
                    default:
                        // A duplicate is read so the codec's own buffer keeps its position and
                        // limit.
                        ByteBuffer outputBuffer = decoderOutputBuffers[decoderStatus].duplicate();
                        int size = info.size;
                        if (size > 0) {
                            // 以第一次输出的大小作为每帧的字节数
                            if (frameSize == 0) {
                                frameSize = size;
                            }
                            // The PCM is copied out and written to the file before the codec
                            // buffer is released.
                            byte[] frameData = new byte[size];

                            outputBuffer.get(frameData);

                            ByteBuffer rawPCMBuffer = ByteBuffer.allocate(size);
                            rawPCMBuffer.put(frameData);
                            rawPCMBuffer.flip();
                            fcOut.write(rawPCMBuffer);

                            decoder.releaseOutputBuffer(decoderStatus, true);

                            // Output bytes are counted and cut into whole frameSize chunks; a
                            // remainder waits for the next output. Example with frameSize 4,096:
                            // outputs of 4,096, 2,048 and 4,096 bytes give a chunk at 0, none,
                            // then a chunk at 4,096 with 2,048 pending. Offsets are counted from
                            // 0, and bytes after the last whole chunk get no chunk. Each chunk
                            // takes the time and flags of the output that completed it.
                            pendingBytes += size;
                            while (frameSize <= pendingBytes) {
                                newInfo = new FrameChunk();
                                newInfo.timestamp = info.presentationTimeUs;
                                newInfo.flags = info.flags;
                                newInfo.offset = frameOffset;
                                newInfo.size = frameSize;
                                frameInfoList.add(newInfo);
                                frameOffset = newInfo.offset + frameSize;
                                pendingBytes -= frameSize;

                                //回调进度
                                int p = (int) (info.presentationTimeUs * progressSpan / trackDurationUs) + progressOffset;
                                if (p != progress) {
                                    if (null != progressListener)
                                        progressListener.onProgress(p);
                                }
                                progress = p;
                            }
                        }
                        break;
                }
                // Decoding ends when an output carries end of stream, the one the empty EOS input
                // leads to.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    isOutputDone = true;
                }
            }
        }
        fcOut.close();
        decoder.release();
        return frameInfoList;
    }

    /**
     * 解码插入视频的音频，并按帧追加写入音频帧文件
     *
     * @param savePath 音频帧文件
     * @param path     插入的视频
     */
    private List<FrameChunk> writeAudioFrames(String savePath, String path, ProgressListener progressListener, boolean isCached) throws AudioProcessException, IOException {
        // The clip's decode reports 10..90 when its cache existed and 50..90 after a fresh
        // transcode, and the chunking stage then adds up to 10.
        if (isCached) {
            progressOffset = 10;
            progressSpan = 80;
        } else {
            progressOffset = 50;
            progressSpan = 40;
        }
        AndroidAudioDecoder decoder = new AndroidAudioDecoder(new ProgressListener() {
            @Override
            public void onStageChanged(int stage) {

            }

            @Override
            public void onProgress(int progress) {
                // Maps decoder progress into the range, e.g. offset 50, span 40 and 50% give 70;
                // only changed values are sent.
                progress = progressOffset + progressSpan * progress / 100;
                if (progress != VideoEditorPlayer.this.progress) {
                    VideoEditorPlayer.this.progress = progress;
                    if (null != progressListener)
                        progressListener.onProgress(VideoEditorPlayer.this.progress);
                }

            }

            @Override
            public void onComplete() {

            }
        });
        // The clip's audio is converted to the source's channel count, sample rate and sample size
        // so its PCM can be joined to the source PCM.
        decoder.setBitDepth(bytesPerSample);
        decoder.setTargetChannels(channelCount);
        decoder.setTargetSampleRate(sampleRate);
        String output = StorageDirs.getVideoTempDir(MyApp.getAppContext()) + buildTempPath(path, "merge_audio_decode");
        decoder.decode(path, output);

        // Decoding is done, so the range's end becomes the base for the chunking stage.
        progressOffset += progressSpan;
        if (progressOffset != mergeProgress) {
            progress = progressOffset;
            if (null != progressListener)
                progressListener.onProgress(progress);
        }


        File finishedFile = new File(output);

        // The inserted PCM is cut into chunks of the source chunk size so the new chunks match
        // those already in audioFrames.
        ByteBuffer byteBuffer = ByteBuffer.allocate(audioBufferSize);
        long fileLength = finishedFile.length();

        //音频处理进度
        List<FrameChunk> frameInfoList = new ArrayList<>();
        FileOutputStream out = null;
        FileChannel fcOut = null;
        try {
            FileInputStream in = new FileInputStream(finishedFile);
            FileChannel inChannel = in.getChannel();
            out = new FileOutputStream(savePath, true);
            fcOut = out.getChannel();
            // Writing starts at the end of the current PCM file, and offsets count from there.
            fcOut.position(new File(savePath).length());
            long offset = fcOut.position();
            // Timestamps start at durationUs, which appendVideo has not yet extended, so the
            // clip's audio starts where its video was placed.
            long timeUs = durationUs;
            // Only full chunks are taken: a final read shorter than audioBufferSize ends the loop
            // and those bytes are not written. After each write, rewind sets the position back to
            // 0 while the limit stays at capacity for the next read.
            while (inChannel.read(byteBuffer) >= audioBufferSize) {
                FrameChunk newInfo = new FrameChunk();
                newInfo.offset = offset;
                newInfo.size = audioBufferSize;
                newInfo.timestamp = timeUs;
                frameInfoList.add(newInfo);
                byteBuffer.flip();
                fcOut.write(byteBuffer);
                byteBuffer.rewind();

                offset += audioBufferSize;
                timeUs += audioFrameTime;

                //回调进度
                int increment = (int) (10L * offset / fileLength);
                if (progressOffset + increment != progress) {
                    progress = progressOffset + increment;
                    if (null != progressListener)
                        progressListener.onProgress(progress);
                }
            }
        } finally {
            // Close errors are logged and the last one is thrown once both closes were tried; a
            // throw here replaces any exception from the try block.
            IOException exception = null;

            if (fcOut != null) {
                try {
                    fcOut.close();
                } catch (IOException e) {
                    Logger.error("getInsertVideoAudioFrameData", e);
                    exception = e;
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.error("getInsertVideoAudioFrameData", e);
                    exception = e;
                }
            }
            if (exception != null) {
                throw exception;
            }
        }
        return frameInfoList;
    }

    /**
     * Converts milliseconds to a video index by dividing microseconds by the first frame gap, e.g.
     * 2,000 ms with a 40,000 µs gap gives 50; negative times give -1. time * 1000 is int
     * arithmetic, so it holds for times up to 2,147,483 ms.
     */
    private int toFrameIndex(int time) {
        return time >= 0 ? (int) (time * 1000 / videoFrameTime) : -1;
    }


    /**
     * The same conversion with the audio chunk gap, e.g. 2,000 ms with a 20,000 µs gap gives 100.
     */
    private int toAudioFrameIndex(int time) {
        return time >= 0 ? (int) (time * 1000 / audioFrameTime) : -1;
    }

    @Override
    public void setSurface(Surface surface) {
        Logger.debug("VideoEditorPlayer", "setSurface");
        outputSurface = surface;
        if (videoFrames.size() <= 0) {
            return;
        }
        notifyVideoSize();
        prepare();
    }

    @Override
    public void prepare() {
        Logger.debug("prepare()");
        notifyPrepared();
    }

    @Override
    public void play() {
        Logger.debug("VideoEditorPlayer", "start()");
        stopped.set(false);
        // Clearing these first keeps a new or resumed thread from leaving its loop at once.
        released.set(false);
        if (started) {
            if (paused.get()) {
                paused.set(false);
                if (audioTrack != null) {
                    audioTrack.play();
                }
                synchronized (pauseLock) {
                    pauseLock.notifyAll();
                }
            }
            return;
        }
        started = true;
        paused.set(false);
        Logger.debug("VideoEditorPlayer", "开启播放线程");
        new Thread(new VideoDecodeRunnable()).start();
        new Thread(new AudioDecodeRunnable()).start();
        if (audioTrack != null) {
            audioTrack.play();
        }

    }

    @Override
    public void pause() {
        paused.set(true);
        Logger.debug("VideoEditorPlayer", "pause()");
        if (audioTrack != null) {
            audioTrack.pause();
        }
    }

    @Override
    public void stop() {
        Logger.debug("VideoEditorPlayer", "stop()");

        stopped.set(true);
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
    }

    @Override
    public void release(CompletionListener listener) {
        Logger.debug("VideoEditorPlayer", "release()");
        releaseCallback = listener;
        if (!started) {
            releaseCallback.onCompletion();
            releaseCallback = null;
        }
        released.set(true);
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
        outputSurface = null;
    }

    @Override
    public int getDuration() {
        // E.g. 10,000,000 µs gives 10,000 ms.
        return (int) (durationUs / MICROS_PER_MILLI);
    }

    @Override
    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public void seekTo(int msec) {
        seekPosition = msec;
        audioSeekPosition = msec;
        if (paused.get()) {
            synchronized (pauseLock) {
                pauseLock.notifyAll();
            }
        }
        Logger.debug("VideoEditorPlayer", "SeekPosition:" + msec);
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public boolean isPlaying() {
        return !paused.get();
    }

    @Override
    public boolean isStopped() {
        return stopped.get();
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        if (audioTrack != null) {
            audioTrack.setStereoVolume(volume, volume);
        }
    }

    @Override
    public void setMute(boolean mute) {
        setVolume(0.0f);
    }

    @Override
    public void setPreparedListener(StopListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setCompletionListener(StartListener listener) {
        completionListener = listener;
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setVideoSizeListener(InfoListener listener) {
        videoSizeListener = listener;
    }

    @Override
    public void setPositionListener(OnProgressListener listener) {
        positionListener = listener;
    }

    /**
     * Applied live to Sonic during playback. applySpeed makes it permanent in the files.
     */
    @Override
    public void setSpeed(float speed) {
        playbackSpeed = speed;
        if (sonic != null) {
            sonic.setSpeed(playbackSpeed);
        }
    }

    @Override
    public void setEndLimit(int limitMs) {
        endLimitMs = limitMs;
    }

    @Override
    public String getSourcePath() {
        return sourcePath;
    }

    @Override
    public void clip(int startTimeMs, int endTimeMs) {
        int endPosition = videoFrames.size() - 1;
        int startPosition = 0;
        if (startTimeMs > 0) {
            startPosition = toFrameIndex(startTimeMs);
        }
        if (endTimeMs > 0) {
            endPosition = toFrameIndex(endTimeMs);
        }
        // An end index at or past the last chunk leaves the tail as it is.
        if (endPosition < videoFrames.size() - 1) {
            videoFrames.subList(endPosition + 1, videoFrames.size()).clear();
        }
        if (startPosition > 0) {
            videoFrames.subList(0, startPosition).clear();
        }
        // The chunk objects are shifted in place, which also moves them inside any appended group
        // that holds them.
        long videoFrameStartPresentationTimeUs = videoFrames.get(0).timestamp;
        for (FrameChunk info : videoFrames) {
            info.timestamp -= videoFrameStartPresentationTimeUs;
        }

        endPosition = audioFrames.size() - 1;
        startPosition = 0;
        if (startTimeMs > 0) {
            startPosition = toAudioFrameIndex(startTimeMs);
        }
        if (endTimeMs > 0) {
            endPosition = toAudioFrameIndex(endTimeMs);
        }
        if (endPosition < audioFrames.size() - 1) {
            audioFrames.subList(endPosition + 1, audioFrames.size()).clear();
        }
        if (startPosition > 0) {
            audioFrames.subList(0, startPosition).clear();
        }
        long audioFrameStartPresentationTimeUs = audioFrames.get(0).timestamp;
        for (FrameChunk info : audioFrames) {
            info.timestamp -= audioFrameStartPresentationTimeUs;
        }

        durationUs = videoFrames.get(videoFrames.size() - 1).timestamp + videoFrameTime;
    }

    @Override
    public void setReverse(boolean reverse) {
        reversed = reverse;
    }

    @Override
    public void applyReverse() {
        // Does nothing unless setReverse(true) was called.
        if (!reversed) {
            return;
        }
        List<FrameChunk> tmpList = new ArrayList();
        FrameChunk frameInfo;
        FrameChunk newFrameInfo;
        long durationUs = 0;
        for (int i = videoFrames.size() - 1; i >= 0; i--) {
            frameInfo = videoFrames.get(i);
            newFrameInfo = new FrameChunk();
            if (i == videoFrames.size() - 1) {
                newFrameInfo.timestamp = 0;
            } else {
                newFrameInfo.timestamp = durationUs + videoFrames.get(i + 1).timestamp - frameInfo.timestamp;
            }

            newFrameInfo.size = frameInfo.size;
            newFrameInfo.offset = frameInfo.offset;
            newFrameInfo.flags = frameInfo.flags;
            durationUs = newFrameInfo.timestamp;
            tmpList.add(newFrameInfo);
        }
        videoFrames.clear();
        videoFrames.addAll(tmpList);
        tmpList.clear();

        durationUs = 0;
        for (int i = audioFrames.size() - 1; i >= 0; i--) {
            frameInfo = audioFrames.get(i);
            newFrameInfo = new FrameChunk();
            if (i == audioFrames.size() - 1) {
                newFrameInfo.timestamp = 0;
            } else {
                newFrameInfo.timestamp = durationUs + audioFrames.get(i + 1).timestamp - frameInfo.timestamp;
            }

            newFrameInfo.size = frameInfo.size;
            newFrameInfo.offset = frameInfo.offset;
            newFrameInfo.flags = frameInfo.flags;
            durationUs = newFrameInfo.timestamp;
            tmpList.add(newFrameInfo);
        }
        audioFrames.clear();
        audioFrames.addAll(tmpList);
        // Cleared so the playback threads, which mirror indices while it is set, do not reverse
        // the new order a second time.
        reversed = false;
    }

    @Override
    public void setRepeatRange(int startTimeMs, int endTimeMs) {
        cutStart = startTimeMs;
        cutEnd = endTimeMs;
    }

    @Override
    public void applyRepeat(int startTimeMs, int endTimeMs) {
        cutStart = startTimeMs;
        cutEnd = endTimeMs;
        // With both bounds at -1 nothing changes.
        if (cutStart == -1 && cutEnd == -1) {
            return;
        }
        List<FrameChunk> tmpList = new ArrayList();
        FrameChunk frameInfo;
        FrameChunk newFrameInfo;
        int startPosition = toFrameIndex(cutStart);
        int endPosition = toFrameIndex(cutEnd);
        int videoCount = 0;
        long durationUs = 0;
        for (int i = 0; i < videoFrames.size(); i++) {
            if (i > endPosition && videoCount < 2) {
                videoCount++;
                i = startPosition;
            }

            frameInfo = videoFrames.get(i);
            newFrameInfo = new FrameChunk();
            if (i == 0) {
                newFrameInfo.timestamp = 0;
            } else {
                newFrameInfo.timestamp = durationUs + frameInfo.timestamp - videoFrames.get(i - 1).timestamp;
            }

            newFrameInfo.size = frameInfo.size;
            newFrameInfo.offset = frameInfo.offset;
            newFrameInfo.flags = frameInfo.flags;
            durationUs = newFrameInfo.timestamp;
            tmpList.add(newFrameInfo);
        }
        videoFrames.clear();
        videoFrames.addAll(tmpList);

        // Audio uses indices from its own gap, so the audio range matches the video range in time.
        startPosition = toAudioFrameIndex(cutStart);
        endPosition = toAudioFrameIndex(cutEnd);
        int audioCount = 0;
        durationUs = 0;
        tmpList.clear();
        for (int i = 0; i < audioFrames.size(); i++) {
            if (i > endPosition && audioCount < 2) {
                audioCount++;
                i = startPosition;
            }

            frameInfo = audioFrames.get(i);
            newFrameInfo = new FrameChunk();
            if (i == 0) {
                newFrameInfo.timestamp = 0;
            } else {
                newFrameInfo.timestamp = durationUs + frameInfo.timestamp - audioFrames.get(i - 1).timestamp;
            }

            newFrameInfo.size = frameInfo.size;
            newFrameInfo.offset = frameInfo.offset;
            newFrameInfo.flags = frameInfo.flags;
            durationUs = newFrameInfo.timestamp;
            tmpList.add(newFrameInfo);
        }
        audioFrames.clear();
        audioFrames.addAll(tmpList);
        this.durationUs = videoFrames.get(videoFrames.size() - 1).timestamp + videoFrameTime;
        // Cleared so the playback threads do not loop the range again on top of the baked repeat.
        cutStart = -1;
        cutEnd = -1;
    }

    @Override
    public void applySpeed(ProgressListener progressListener) throws IOException {
        // Speed 1 needs no work.
        if (playbackSpeed == 1) {
            return;
        }
        for (FrameChunk info : videoFrames) {
            info.timestamp = (long) (info.timestamp / playbackSpeed);
        }
        Sonic sonic = new Sonic(sampleRate, channelCount);
        sonic.setSpeed(playbackSpeed);
        String output = StorageDirs.getVideoTempDir(MyApp.getAppContext()) + File.separator + buildTempPath(audioPath, "speed");
        FileInputStream in = null;
        FileChannel inChannel = null;
        FileOutputStream out = null;
        FileChannel fcOut = null;
        // Output chunks have the first input chunk's size, and their timestamps step by the input
        // chunk gap.
        ByteBuffer byteBuffer = ByteBuffer.allocate(audioFrames.get(0).size);
        long frameTime = audioFrames.get(1).timestamp - audioFrames.get(0).timestamp;
        long timeUs = frameTime;
        List<FrameChunk> newAudioFrames = new ArrayList<FrameChunk>();
        try {
            in = new FileInputStream(audioPath);
            inChannel = in.getChannel();
            out = new FileOutputStream(output);
            fcOut = out.getChannel();
            long offset = 0;
            int i = 0;
            int progress = 0;
            int lastProgress = 0;
            boolean isInputDone = false;

            while (!isInputDone) {
                // Feeds one chunk per pass; after the last one, flush pushes Sonic's remaining
                // samples out and input is marked done.
                if (i < audioFrames.size()) {
                    FrameChunk frameInfo = audioFrames.get(i);
                    int sampleSize = frameInfo.size;
                    long sampleTime = frameInfo.offset;

                    // 写入音频帧
                    ByteBuffer inputBuffer = ByteBuffer.allocate(sampleSize);
                    inChannel.position(sampleTime);
                    inChannel.read(inputBuffer);
                    inputBuffer.flip();
                    byte[] frameData = new byte[sampleSize];
                    inputBuffer.get(frameData);
                    sonic.putBytes(frameData, sampleSize);
                    i++;
                } else {
                    sonic.flush();
                    isInputDone = true;
                }

                // 处理音频
                progress = 100 * i / audioFrames.size();
                Logger.debug("progress:" + progress + "  index:" + i);
                if (lastProgress != progress) {
                    if (null != progressListener)
                        progressListener.onProgress(progress);
                    lastProgress = progress;
                }
                // Whatever Sonic has ready is taken each pass and packed into byteBuffer.
                int available = sonic.availableBytes();
                if (available > 0) {
                    byte[] stretched = new byte[available];

                    sonic.receiveBytes(stretched, available);

                    int remaining = byteBuffer.remaining();
                    // Output that fits with room to spare only fills the buffer; equal or larger
                    // output goes through the split loop so a full buffer is written at once.
                    if (remaining > stretched.length) {
                        byteBuffer.put(stretched);
                    } else {
                        int index = 0;
                        int length = stretched.length;
                        // Each step copies as much as the buffer has room for; a full buffer
                        // becomes one chunk, and the loop ends when this pass's output is used up.
                        while (true) {
                            if (remaining > length - index) {
                                byteBuffer.put(stretched, index, length - index);
                                index = length;
                            } else {
                                byteBuffer.put(stretched, index, remaining);
                                index += remaining;
                            }
                            // 写入帧信息
                            if (byteBuffer.remaining() == 0) {
                                byteBuffer.flip();
                                fcOut.write(byteBuffer);
                                FrameChunk newInfo = new FrameChunk();
                                timeUs = timeUs + frameTime;
                                newInfo.timestamp = timeUs;
                                newInfo.size = byteBuffer.limit();
                                newInfo.offset = offset;
                                newAudioFrames.add(newInfo);
                                offset += newInfo.size;
                                // After the write the position equals the limit, so this second
                                // flip empties the buffer and sets the limit back to its capacity.
                                byteBuffer.flip();

                                Logger.debug("VideoEditorPlayer", " newInfo.presentationTimeUs:" + newInfo.timestamp
                                        + " newInfo.size:" + newInfo.size + " newInfo.offset:" + newInfo.offset
                                        + "  fcOut.position()" + fcOut.position());
                                remaining = byteBuffer.remaining();
                            }
                            if (index >= length) {
                                // 输入结束后写出剩余不足一帧的数据
                                if (isInputDone) {
                                    int position = byteBuffer.position();
                                    if (position > 0) {
                                        byteBuffer.flip();
                                        fcOut.write(byteBuffer);
                                        FrameChunk newInfo = new FrameChunk();
                                        timeUs = timeUs + frameTime;
                                        newInfo.timestamp = timeUs;
                                        newInfo.size = position;
                                        newInfo.offset = offset;
                                        newAudioFrames.add(newInfo);
                                        offset += newInfo.size;
                                        byteBuffer.flip();

                                        Logger.debug("VideoEditorPlayer", " newInfo.presentationTimeUs:" + newInfo.timestamp
                                                + " newInfo.size:" + newInfo.size + " newInfo.offset:" + newInfo.offset
                                                + "  fcOut.position()" + fcOut.position());
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
        } finally {
            // Close errors are only logged, so the method still goes on to swap in the new file.
            try {
                if (in != null) {
                    in.close();
                }
                if (inChannel != null) {
                    inChannel.close();
                }
                if (out != null) {
                    out.close();
                }
                if (fcOut != null) {
                    fcOut.close();
                }
                if (sonic != null) {
                    sonic.close();
                }
            } catch (IOException e) {
                Logger.warn("VideoEditorPlayer", "saveSpeed warn  !" + e);
            }
        }
        // The new file and chunks replace the old ones and speed returns to 1, so playback and
        // export do not stretch the audio again.
        audioPath = output;
        audioFrames.clear();
        audioFrames.addAll(newAudioFrames);
        durationUs = (long) (durationUs / playbackSpeed);
        Logger.debug("VideoEditorPlayer", "saveSpeed() timeUS=" + timeUs + "  duration=" + durationUs);
        playbackSpeed = 1;
        progressListener.onProgress(100);
    }

    @Override
    public void mixMusic(String path, float sourceVolume, float musicVolume, ProgressListener progressListener) throws AudioProcessException, IOException {
        Logger.debug("mAudioFrameInfoList.size:" + audioFrames.size());
        // A null path or a music volume of 0 leaves everything unchanged.
        if (path == null || musicVolume == 0) {
            return;
        }
        mergeProgress = 0;
        baseProgress = 0;
        // Volumes are kept in the order mixSamples receives buffers: the source first, only when
        // its volume is above 0, then the music.
        List<Float> volumes = new ArrayList<Float>();
        if (sourceVolume > 0) {
            volumes.add(sourceVolume);
        }
        volumes.add(musicVolume);

        String newPath = null;
        if (path != null && musicVolume > 0) {
            AndroidAudioDecoder decoder = new AndroidAudioDecoder(new ProgressListener() {
                @Override
                public void onStageChanged(int stage) {

                }

                @Override
                public void onProgress(int progress) {
                    // Decoder progress maps into 0..90, e.g. 50 gives 45; only changed values are
                    // sent.
                    progress = (int) (baseProgress + 90.0f * progress / 100.0f);
                    if (progress != mergeProgress) {
                        mergeProgress = progress;
                        if (null != progressListener)
                            progressListener.onProgress(mergeProgress);
                    }
                }

                @Override
                public void onComplete() {

                }
            });
            decoder.setBitDepth(bytesPerSample);
            decoder.setTargetChannels(channelCount);
            decoder.setTargetSampleRate(sampleRate);
            newPath = StorageDirs.getVideoTempDir(MyApp.getAppContext()) + buildTempPath(path, "merge_audio_decode");

            // The last two arguments bound the decoded music to the timeline, 0 to durationUs.
            decoder.decode(path, newPath, 0, durationUs);
            baseProgress = baseProgress + 90;
            if ((int) baseProgress != mergeProgress) {
                mergeProgress = (int) baseProgress;
                if (null != progressListener)
                    progressListener.onProgress(mergeProgress);
            }
            mergeProgress = 90;
            if (null != progressListener)
                progressListener.onProgress(mergeProgress);
        }
        //合成
        String output = StorageDirs.getVideoTempDir(MyApp.getAppContext()) + buildTempPath(sourcePath, "merge_audio_frame");
        FileInputStream in = null;
        FileInputStream musicIn = null;
        FileChannel sourceChannel = null;
        FileChannel musicChannel = null;
        FileOutputStream out = null;
        FileChannel fcOut = null;
        // All three buffers are one source chunk in size, so every mixed chunk matches the chunk
        // size used elsewhere.
        ByteBuffer originalByteBuffer = ByteBuffer.allocate(audioBufferSize);
        ByteBuffer musicByteBuffer = ByteBuffer.allocate(audioBufferSize);
        ByteBuffer mixedByteBuffer = ByteBuffer.allocate(audioBufferSize);

        long timeUs = 0;
        int offset = 0;
        int i = 0;
        boolean merged = false;

        List<FrameChunk> tmpFrames = new ArrayList<>();
        try {
            if (newPath != null && musicVolume > 0) {
                musicIn = new FileInputStream(newPath);
                musicChannel = musicIn.getChannel();
            }
            out = new FileOutputStream(output);
            fcOut = out.getChannel();
            if (sourceVolume > 0) {
                in = new FileInputStream(audioPath);
                sourceChannel = in.getChannel();
            }
            while (true) {
                List<byte[]> byteInfoList = new ArrayList<>();
                boolean mergeAllUp = false;
                // Source chunks are read at their own offsets in list order; a short read, or
                // running past the list, adds nothing here.
                if (sourceVolume > 0 && i < audioFrames.size()) {
                    originalByteBuffer.clear();
                    sourceChannel.position(audioFrames.get(i).offset);
                    if (sourceChannel.read(originalByteBuffer) == audioBufferSize) {
                        byte[] tmpInfo = new byte[audioBufferSize];
                        originalByteBuffer.flip();
                        originalByteBuffer.get(tmpInfo);
                        mergeAllUp = true;
                        byteInfoList.add(tmpInfo);
                    }
                }
                // Past the end of the video's own sound, silence keeps the music at the music's volume.
                if (sourceVolume > 0 && byteInfoList.isEmpty()) {
                    byteInfoList.add(new byte[audioBufferSize]);
                }
                musicByteBuffer.clear();
                if (newPath != null && musicVolume > 0) {
                    // Music is read straight through the decoded file with no seeking.
                    if (musicChannel.read(musicByteBuffer) == audioBufferSize) {
                        byte[] tmpInfo = new byte[audioBufferSize];
                        musicByteBuffer.flip();
                        musicByteBuffer.get(tmpInfo);
                        mergeAllUp = true;
                        byteInfoList.add(tmpInfo);
                    }
                }
                mixedByteBuffer.clear();
                // When neither input gave a full chunk the mix is done: the new chunks and file
                // take over, and volume returns to 1 since the volumes are now in the samples.
                if (!mergeAllUp) {
                    audioFrames = tmpFrames;
                    audioPath = output;
                    this.volume = 1;
                    Logger.debug("merged mAudioFrameInfoList.size:" + audioFrames.size());
                    mergeProgress = 100;
                    if (null != progressListener)
                        progressListener.onProgress(mergeProgress);
                    merged = true;
                    break;
                }
                mixSamples(byteInfoList, volumes, mixedByteBuffer);
                Logger.debug("VideoEditorPlayer", "resultByteBuffer.position:" + mixedByteBuffer.position());
                // mixSamples fills the whole buffer; rewind returns the position to 0 and leaves
                // the limit at capacity, so a full chunk is written.
                mixedByteBuffer.rewind();
                fcOut.write(mixedByteBuffer);

                // Chunk objects of the old list are reused with new offsets and timestamps, and
                // past its end new chunks are made; offsets and times grow by one chunk each,
                // starting at 0.
                FrameChunk info = null;
                if (i < audioFrames.size()) {
                    info = audioFrames.get(i);
                    info.offset = offset;
                    info.timestamp = timeUs;
                } else {
                    info = new FrameChunk();
                    info.offset = offset;
                    info.timestamp = timeUs;
                }
                tmpFrames.add(info);
                offset += audioBufferSize;
                timeUs += audioFrameTime;
                // Mixing progress is 90 plus a tenth of the share of the timeline covered, e.g.
                // half way gives 95.
                int p = (int) (10.0f * info.timestamp / durationUs);
                Logger.debug("VideoEditorPlayer", "offset:" + offset + " p:" + p + "  mergeAudioCurrentProgress:" + mergeProgress
                        + "  everyAudioProgress:" + 90.0f + "  info.presentationTimeUs:" + info.timestamp + "  duration:" + durationUs);
                int currentProgress = (int) (p + 90.0f);
                if (currentProgress != mergeProgress) {
                    mergeProgress = currentProgress;
                    if (null != progressListener)
                        progressListener.onProgress(mergeProgress);
                }
                i++;
            }

        } finally {
            IOException exception = null;
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "error while close in", e);
                    exception = e;
                }
            }
            if (sourceChannel != null) {
                try {
                    sourceChannel.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "error while close sourceChannel", e);
                    exception = e;
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "error while close out", e);
                    exception = e;
                }
            }
            if (fcOut != null) {
                try {
                    fcOut.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "error while close fcOut", e);
                    exception = e;
                }
            }
            if (musicIn != null) {
                try {
                    musicIn.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "error while close musicIn", e);
                    exception = e;
                }
            }
            if (musicChannel != null) {
                try {
                    musicChannel.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "error while close musicChannel", e);
                    exception = e;
                }

            }

            // 合成失败时保留原始异常，只记录关闭时的错误
            if (merged && exception != null) {
                throw exception;
            }
        }
    }

    /**
     * Mixes the buffers 16 bits at a time in native byte order: each input's sample is halved with
     * integer division, scaled by the volume at the same list index, and added. Example: 20,000
     * and 10,000 at volume 1 give 10,000 + 5,000 = 15,000. The compound += narrows to short, so
     * sums beyond -32,768..32,767 wrap.
     */
    private void mixSamples(List<byte[]> rawByteInfoList, List<Float> volumes, ByteBuffer resultByteBuffer) {
        int maxLen = 0;
        for (byte[] tmpInfo : rawByteInfoList) {
            if (tmpInfo.length > maxLen) {
                maxLen = tmpInfo.length;
            }
        }
        //一次循环取两个字节（short）16位混音
        for (int i = 0; i * 2 < maxLen; i++) {
            short sample = 0;
            for (int m = 0; m < rawByteInfoList.size(); m++) {
                byte[] byteinfo = rawByteInfoList.get(m);
                if (byteinfo == null || i * 2 >= byteinfo.length) {
                    continue;
                }
                byte byte1 = byteinfo[i * 2];
                byte byte2 = byteinfo[i * 2 + 1];
                int tSample = AudioConverter.bytesToShort(byte1, byte2, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
                // 防止溢出 2等分
                sample += (tSample / 2 * volumes.get(m));
            }
            byte[] byteArr = AudioConverter.shortToBytes(sample, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
            resultByteBuffer.put(byteArr);
        }
    }

    @Override
    public void appendVideo(String path, ProgressListener progressListener) throws Exception {
        progress = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        // A missing rotation tag counts as 0.
        int metadataRotation = 0;
        if (!TextUtils.isEmpty(rotation)) {
            metadataRotation = Integer.parseInt(rotation);
        }
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        int clipWidth = 0;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith(MIME_VIDEO_PREFIX)) {
                int trackRotation = 0;
                if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                    trackRotation = format.getInteger(MediaFormat.KEY_ROTATION);
                }
                clipWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                int clipHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                // trackRotation / 90 is 1 for 90..179 and 3 for 270..359.
                if (trackRotation / 90 == 1 || trackRotation / 90 == 3 || metadataRotation == 90) {
                    clipHeight = format.getInteger(MediaFormat.KEY_WIDTH);
                    clipWidth = format.getInteger(MediaFormat.KEY_HEIGHT);
                }
                // The ratio test is exact float equality. Example: a source of 720x1280 and a clip
                // of 1080x1920 both give 0.5625 and 1080 is at least 720, so the clip is accepted
                // and later scaled by 720 / 1080.
                if ((float) clipWidth / clipHeight != (float) videoWidth / videoHeight || clipWidth < videoWidth) {
                    Logger.warn("unsuport vide clipWidth:" + clipWidth + " need clipWidth>=mVideoWidth  mVideoWidth:" + videoWidth);
                    throw new Exception("unsuport video");
                }
            }
        }
        extractor.release();
        // 转码
        String md5 = Md5Utils.md5File(new File(path));
        // Cached in the temp directory rather than the cache directory, named the same way as in
        // loadSource.
        File cacheFile = new File(StorageDirs.getVideoTempDir(MyApp.getAppContext()), md5 + ".parsed");
        String outPath = cacheFile.getAbsolutePath();
        boolean isCached = true;
        if (!cacheFile.exists()) {
            // 等比例缩小视频，得到和原视频一样的宽和高
            new VideoDecoder().transcode(path, outPath, (float) videoWidth / clipWidth, new ProgressListener() {
                @Override
                public void onStageChanged(int stage) {

                }

                @Override
                public void onProgress(int progress) {
                    // Transcoding fills 0..40 of the progress, e.g. 50 gives 20.
                    progress = (int) (40 * ((float) progress / 100));
                    if (VideoEditorPlayer.this.progress != progress) {
                        VideoEditorPlayer.this.progress = progress;
                        progressListener.onProgress(VideoEditorPlayer.this.progress);
                    }
                }

                @Override
                public void onComplete() {
                }
            });
            isCached = false;
        }
        MediaExtractor clipExtractor = new MediaExtractor();
        clipExtractor.setDataSource(outPath);
        int clipVideoTrackIndex = 0;
        // The last video track in the transcoded clip is the one read.
        for (int i = 0; i < clipExtractor.getTrackCount(); i++) {
            MediaFormat format = clipExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith(MIME_VIDEO_PREFIX)) {
                clipVideoTrackIndex = i;
            }
        }
        clipExtractor.selectTrack(clipVideoTrackIndex);
        //提取插入视频的帧信息，时间接在原视频之后
        List<FrameChunk> frameChunkList = extractVideoFrames(videoPath, clipExtractor, clipVideoTrackIndex, progressListener, isCached, false);
        Iterator<FrameChunk> iterator = frameChunkList.iterator();
        while (iterator.hasNext()) {
            FrameChunk info = iterator.next();
            // Shifts the clip to start where the timeline ends, e.g. 40,000 µs into a clip after a
            // 10,000,000 µs timeline becomes 10,040,000.
            info.timestamp += durationUs;
        }
        videoFrameGroups.add(frameChunkList);
        videoFrames.addAll(frameChunkList);

        // progress is set to the start of the next stage only for change detection;
        // writeAudioFrames chooses its own range.
        if (!isCached) {
            progress = 50;
        } else {
            progress = 10;
        }
        frameChunkList = writeAudioFrames(audioPath, outPath, progressListener, isCached);
        audioFrameGroups.add(frameChunkList);
        audioFrames.addAll(frameChunkList);
        // durationUs changes only now, after writeAudioFrames used the old end for the audio
        // timestamps.
        durationUs = videoFrames.get(videoFrames.size() - 1).timestamp + videoFrameTime;
        Logger.debug("mVideoFrameInfoList:" + videoFrames.size() + "  mAudioFrameInfoList:" + audioFrames.size()
                + "  videoFrameTime:" + videoFrameTime + "  audioFrameTime:" + audioFrameTime);
        progressListener.onProgress(100);
        clipExtractor.release();
    }

    @Override
    public MediaFormat getFormat() {
        return videoFormat;
    }

    @Override
    public List<FrameChunk> getFrames() {
        return videoFrames;
    }

    @Override
    public String getVideoPath() {
        return videoPath;
    }

    @Override
    public String export(ProgressListener p, File out) throws Exception {
        //找编码信息
        MediaCodecInfo videoCodecInfo = findEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo audioCodecInfo = findEncoder(MediaFormat.MIMETYPE_AUDIO_AAC);
        if (!(videoCodecInfo != null && audioCodecInfo != null)) {
            throw new Exception("creat codec info error!");
        }

        FileInputStream videoIn = null;
        FileChannel videoChannel = null;
        FileInputStream audioIn = null;
        FileChannel audioChannel = null;

        MediaCodec videoEncoder = null;
        MediaCodec audioEncoder = null;
        MediaCodec decoder = null;
        OutputSurface outputSurface = null;
        InputSurface inputSurface = null;
        MediaMuxer muxer = null;
        String outputPath = null;
        try {
            AtomicReference<Surface> inputSurfaceReference = new AtomicReference<Surface>();

            //创建format保存编码的视频质量信息，主要有码率，fps，关键帧间隔，颜色格式。然后使用这些信息创建编码器
            MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
            int COLOR_FormatSurface = 0x7F000789;
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, COLOR_FormatSurface);
            // Bit rate 8,000,000, 25 frames per second, a key frame every 10 seconds and rotation
            // 0; frames have the source's width and height.
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, 1000 * 8000);//码率
            int fps = 25;
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
            videoFormat.setInteger(MediaFormat.KEY_ROTATION, 0);
            videoEncoder = MediaCodec.createByCodecName(videoCodecInfo.getName());
            videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires the input surface to be created between configure and start.
            inputSurfaceReference.set(videoEncoder.createInputSurface());
            videoEncoder.start();

            //创建一个输入的Surface
            Surface encodSurface = inputSurfaceReference.get();
            inputSurface = new InputSurface(encodSurface);
            // The encoder's surface is made current before OutputSurface is created and frames are
            // drawn.
            inputSurface.makeCurrent();

            //创建一个过滤的Surface
            outputSurface = new OutputSurface(MyApp.getAppContext(), filterType, videoWidth, videoHeight, "");

            Surface surface = outputSurface.getSurface();
            // The decoder uses the source's own video format and renders into OutputSurface's
            // surface.
            decoder = MediaCodec.createDecoderByType(this.videoFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(this.videoFormat, surface, null, 0);
            decoder.start();

            //创建一个输入流，用来读取视频内容
            String videoPath = this.videoPath;
            videoIn = new FileInputStream(videoPath);
            videoChannel = videoIn.getChannel();

            MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128 * 1024);
            // The profile set from aacProfile is then replaced by the one in audioFormat, the
            // decoder's output format after a load, or by LC when it has none.
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
            int profile;
            if (!this.audioFormat.containsKey(MediaFormat.KEY_AAC_PROFILE)) {
                profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
            } else {
                profile = this.audioFormat.getInteger(MediaFormat.KEY_AAC_PROFILE);
            }
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, profile);
            audioEncoder = MediaCodec.createByCodecName(audioCodecInfo.getName());
            audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioEncoder.start();

            //创建一个输入流，用来读取音频内容
            String audioPath = this.audioPath;
            audioIn = new FileInputStream(audioPath);
            audioChannel = audioIn.getChannel();

            // The MP4 is written to a temp file named with the filter, then renamed to out once
            // transcode returns.
            File finishedFile = new File(StorageDirs.getVideoTempDir(MyApp.getAppContext()), buildTempPath(sourcePath, "save_" + filterType));
            muxer = new MediaMuxer(finishedFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            transcode(videoChannel, decoder, videoEncoder, audioChannel, audioEncoder, muxer, inputSurface, outputSurface, p);
            boolean renamed = finishedFile.renameTo(out);
            if (renamed) {
                outputPath = out.getAbsolutePath();
            }
        } finally {
            // The first release error is kept and thrown at the end; a throw from finally replaces
            // any exception the try raised.
            Exception exception = null;
            if (decoder != null) {
                try {
                    decoder.stop();
                    decoder.release();
                } catch (Exception e) {
                    exception = e;
                    Log.e(LOG_TAG, "error while releasing videoDecoder", e);
                }
            }

            if (outputSurface != null) {
                try {
                    outputSurface.release();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "error while releasing outputSurface", e);
                    if (exception == null) {
                        exception = e;
                    }
                }
            }

            if (videoEncoder != null) {
                try {
                    videoEncoder.stop();
                    videoEncoder.release();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "error while releasing videoEncoder", e);
                    if (exception == null) {
                        exception = e;
                    }
                }
            }
            if (audioEncoder != null) {
                try {
                    audioEncoder.stop();
                    audioEncoder.release();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "error while releasing audioEncoder", e);
                    if (exception == null) {
                        exception = e;
                    }
                }
            }
            if (muxer != null) {
                try {
                    muxer.stop();
                    muxer.release();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "error while releasing muxer", e);
                    if (exception == null) {
                        exception = e;
                    }
                }
            }
            if (inputSurface != null) {
                try {
                    inputSurface.release();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "error while releasing inputSurface", e);
                    if (exception == null) {
                        exception = e;
                    }
                }
            }
            if (videoIn != null) {
                try {
                    videoIn.close();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "error while close videoInputStream", e);
                    if (exception == null) {
                        exception = e;
                    }
                }
            }
            if (videoChannel != null) {
                try {
                    videoChannel.close();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "error while close videoChannel", e);
                    if (exception == null) {
                        exception = e;
                    }
                }
            }
            if (audioIn != null) {
                try {
                    audioIn.close();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "error while close audioInputStream", e);
                    if (exception == null) {
                        exception = e;
                    }
                }
            }
            if (audioChannel != null) {
                try {
                    audioChannel.close();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "error while close audioChannel", e);
                    if (exception == null) {
                        exception = e;
                    }
                }
            }

            if (exception != null) {
                throw exception;
            }
        }
        return outputPath;
    }


    @Override
    public void setFilterType(a_3 filterType) {
        this.filterType = filterType;
    }

    /**
     * Scans the platform codec list and returns the first encoder whose types include mime,
     * compared ignoring case, or null.
     */
    private static MediaCodecInfo findEncoder(String mime) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mime)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    private void transcode(FileChannel videoChannel, MediaCodec videoDecoder, MediaCodec videoEncoder,
                           FileChannel audioChannel, MediaCodec audioEncoder, MediaMuxer muxer, InputSurface inputSurface, OutputSurface outputSurface, ProgressListener progressListener) throws IOException {
        ByteBuffer[] videoDecoderInputBuffers = videoDecoder.getInputBuffers();
        ByteBuffer[] videoDecoderOutputBuffers = videoDecoder.getOutputBuffers();
        ByteBuffer[] videoEncoderOutputBuffers = videoEncoder.getOutputBuffers();
        MediaCodec.BufferInfo videoDecoderInfo = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo videoEncoderInfo = new MediaCodec.BufferInfo();

        ByteBuffer[] audioEncoderInputBuffers;
        ByteBuffer[] audioEncoderOutputBuffers;
        MediaCodec.BufferInfo audioEncoderInfo;
        boolean hasAudio;

        // With no audio chunks or a volume of 0 no audio track is made.
        if (audioFrames.size() > 0 && volume > 0) {
            audioEncoderInputBuffers = audioEncoder.getInputBuffers();
            audioEncoderOutputBuffers = audioEncoder.getOutputBuffers();
            audioEncoderInfo = new MediaCodec.BufferInfo();
            hasAudio = true;
        } else {
            audioEncoderInputBuffers = null;
            audioEncoderOutputBuffers = null;
            hasAudio = false;
            audioEncoderInfo = null;
        }

        // Audio counts as finished from the start when there is none, so the loop's end test then
        // depends only on video.
        boolean isEncoderOutputAudioDone = !hasAudio;
        int outputVideoTrack = -1;
        int outputAudioTrack = -1;
        int lastProgress = 0;
        int currentMusic = 0;
        int currentSample = 0;
        boolean isEncoderOutputVideoDone = false;
        boolean isInputDone = false;
        boolean isAudioDone = false;
        MediaFormat encoderOutputVideoFormat = null;
        boolean isDecoderOutputVideoDone = false;
        boolean outputStarted = false;
        MediaFormat encoderOutputAudioFormat = null;

        //循环直到视频和音频编码都输出完毕
        while (!(isEncoderOutputVideoDone && isEncoderOutputAudioDone)) {
            //视频采样信息
            if (!isInputDone) {
                int inputBufId = videoDecoder.dequeueInputBuffer(1000);
                if (inputBufId == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Logger.debug("VideoEditorPlayer", "no video decoder input buffer");
                } else {
                    Logger.debug("VideoEditorPlayer", "video decoder: returned input buffer: " + inputBufId);

                    ByteBuffer decoderInputBuffer = videoDecoderInputBuffers[inputBufId];

                    // After the last chunk an empty end-of-stream input is queued.
                    if (currentSample >= videoFrames.size()) {
                        Logger.debug("VideoEditorPlayer", "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                        videoDecoder.queueInputBuffer(inputBufId, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        isInputDone = true;
                    } else {
                        FrameChunk videoFrame = videoFrames.get(currentSample);
                        int sampleSize = videoFrame.size;
                        long sampleTime = videoFrame.offset;

                        // 写入视频帧
                        ByteBuffer inputBuffer = ByteBuffer.allocate(sampleSize);
                        // Each sample is read at its offset, so the list order, not the file
                        // order, decides the order of frames.
                        videoChannel.position(sampleTime);
                        videoChannel.read(inputBuffer);
                        inputBuffer.flip();
                        decoderInputBuffer.put(inputBuffer);
                        videoDecoder.queueInputBuffer(inputBufId, 0, sampleSize, videoFrame.timestamp, 0);
                    }
                    currentSample++;
                }
            }

            //音频采样
            if (hasAudio && !isAudioDone && audioEncoderInputBuffers != null) {
                int audioInputBufId = audioEncoder.dequeueInputBuffer(1000);
                if (audioInputBufId == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Logger.debug("VideoEditorPlayer", "no audio encoder input buffer");
                } else {
                    Logger.debug("VideoEditorPlayer", "audio encoder: returned input buffer: " + audioInputBufId);
                    ByteBuffer inputBuffer = audioEncoderInputBuffers[audioInputBufId];

                    int flag;
                    // The last chunk is sent with the end-of-stream flag on its own data rather
                    // than in an empty buffer; e.g. with 3 chunks, indices 0 and 1 go with flag 0
                    // and index 2 with the flag.
                    if (currentMusic >= audioFrames.size() - 1) {
                        Logger.debug("VideoEditorPlayer", "audio InputBuffer BUFFER_FLAG_END_OF_STREAM");
                        isAudioDone = true;
                        flag = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    } else {
                        flag = 0;
                    }

                    FrameChunk audioFrame = audioFrames.get(currentMusic);
                    int sampleSize = audioFrame.size;
                    long sampleTime = audioFrame.offset;
                    // 写入音频帧
                    ByteBuffer audioSamples = ByteBuffer.allocate(sampleSize);
                    audioChannel.position(sampleTime);
                    audioChannel.read(audioSamples);
                    audioSamples.flip();

                    //改变音频的音量
                    if (volume != 1) {
                        byte[] buffers = new byte[sampleSize];
                        audioSamples.get(buffers);
                        audioSamples = ByteBuffer.allocate(sampleSize);
                        for (int m = 0; m * 2 < sampleSize; m++) {
                            int scaledSample = AudioConverter.bytesToShort(buffers[m * 2], buffers[m * 2 + 1], ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
                            scaledSample = (int) (scaledSample * volume);
                            byte[] bytes = AudioConverter.shortToBytes((short) scaledSample, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
                            audioSamples.put(bytes);
                        }
                        audioSamples.flip();
                    }

                    inputBuffer.position(0);
                    // The chunk must fit the encoder's input buffer, or put throws
                    // BufferOverflowException.
                    inputBuffer.put(audioSamples);
                    audioEncoder.queueInputBuffer(audioInputBufId, 0, sampleSize, audioFrame.timestamp, flag);
                    currentMusic++;
                }
            }

            //视频解码
            if (!isDecoderOutputVideoDone && (encoderOutputVideoFormat == null || outputStarted)) {
                int decoderStatus = videoDecoder.dequeueOutputBuffer(videoDecoderInfo, 1000);
                if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Logger.debug("VideoEditorPlayer", "no video decoder output buffer");
                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Logger.debug("VideoEditorPlayer", "video decoder: output buffers changed");
                    videoDecoderOutputBuffers = videoDecoder.getOutputBuffers();
                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Logger.debug("VideoEditorPlayer", "video decoder: output format changed: " + videoDecoder.getOutputFormat());
                } else {
                    Logger.debug("VideoEditorPlayer", "video decoder: returned output buffer: " + decoderStatus);
                    Logger.debug("VideoEditorPlayer", "video decoder: returned buffer of size " + videoDecoderInfo.size);
                    ByteBuffer outputBuffer = videoDecoderOutputBuffers[decoderStatus];
                    if ((videoDecoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Logger.debug("VideoEditorPlayer", "video decoder: codec config buffer");
                        videoDecoder.releaseOutputBuffer(decoderStatus, false);
                    } else {
                        Logger.debug("VideoEditorPlayer", "video decoder: returned buffer for time " + videoDecoderInfo.presentationTimeUs);

                        // Empty outputs such as the end-of-stream buffer are released without
                        // rendering.
                        boolean doRender = (videoDecoderInfo.size != 0);
                        videoDecoder.releaseOutputBuffer(decoderStatus, doRender);
                        if (doRender) {
                            Logger.debug("VideoEditorPlayer", "output surface: await new image");

                            outputSurface.awaitNewImage();


                            Logger.debug("VideoEditorPlayer", "output surface: draw image");
                            outputSurface.drawImage(); //渲染图片到这个表面的纹理

                            // Presentation times go from microseconds to nanoseconds, hence the
                            // factor of 1000.
                            inputSurface.setPresentationTime(videoDecoderInfo.presentationTimeUs * 1000L);
                            Logger.debug("VideoEditorPlayer", "input surface: swap buffers");
                            inputSurface.swapBuffers(); //显示给定的EGL表面，同时视频编码器将获得新的一帧
                            Logger.debug("VideoEditorPlayer", "video encoder: notified of new frame");
                        }

                        if ((videoDecoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Logger.debug("VideoEditorPlayer", "video decoder: EOS");
                            // A surface-fed encoder takes no end-of-stream buffer, so it is told
                            // through signalEndOfInputStream.
                            videoEncoder.signalEndOfInputStream();
                            isDecoderOutputVideoDone = true;
                        }
                    }
                }
            }

            //视频编码
            if (!isEncoderOutputVideoDone && (encoderOutputVideoFormat == null || outputStarted)) {
                int encoderOutputBufferIndex = videoEncoder.dequeueOutputBuffer(videoEncoderInfo, 1000);
                if (encoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Logger.debug("VideoEditorPlayer", "no video encoder output buffer");
                } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Logger.debug("VideoEditorPlayer", "video encoder: output buffers changed");
                    videoEncoderOutputBuffers = videoEncoder.getOutputBuffers();
                } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Logger.debug("VideoEditorPlayer", "video encoder: output format changed");
                    encoderOutputVideoFormat = videoEncoder.getOutputFormat();
                } else {
                    Logger.debug("VideoEditorPlayer", "video encoder: returned output buffer: " + encoderOutputBufferIndex);
                    Logger.debug("VideoEditorPlayer", "video encoder: returned buffer of size " + videoEncoderInfo.size);
                    ByteBuffer outputBuffer = videoEncoderOutputBuffers[encoderOutputBufferIndex]; //取消息承载的 container data
                    if ((videoEncoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Logger.debug("VideoEditorPlayer", "video encoder: codec config buffer");
                        videoEncoder.releaseOutputBuffer(encoderOutputBufferIndex, false);
                    } else {
                        Logger.debug("VideoEditorPlayer", "video encoder: returned buffer for time " + videoEncoderInfo.presentationTimeUs);
                        if (videoEncoderInfo.size != 0) {
                            muxer.writeSampleData(outputVideoTrack, outputBuffer, videoEncoderInfo); //写成完整的帧数据

                            // Progress is the encoded time's share of durationUs, e.g. 5,000,000
                            // of 10,000,000 gives 50; values below the last one sent are not
                            // reported.
                            int progress = (int) (videoEncoderInfo.presentationTimeUs * 100L / durationUs);
                            Logger.debug("encodeCurrentTime:" + videoEncoderInfo.presentationTimeUs + "  prcessDuration:" + durationUs + " progress:" + progress);
                            if (progress >= lastProgress) {
                                if (null != progressListener)
                                    progressListener.onProgress(progress);
                                lastProgress = progress;
                            }
                        }

                        if ((videoEncoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Logger.debug("VideoEditorPlayer", "video encoder: EOS");
                            isEncoderOutputVideoDone = true;
                        }
                        videoEncoder.releaseOutputBuffer(encoderOutputBufferIndex, false);
                    }
                }
            }

            //音频编码
            if (hasAudio && !isEncoderOutputAudioDone && (encoderOutputAudioFormat == null || outputStarted)) {
                int audioOutputBufIndex = audioEncoder.dequeueOutputBuffer(audioEncoderInfo, 1000);
                if (audioOutputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Logger.debug("VideoEditorPlayer", "no audio encoder output buffer");
                } else if (audioOutputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Logger.debug("VideoEditorPlayer", "audio encoder: output buffers changed");
                    audioEncoderOutputBuffers = audioEncoder.getOutputBuffers();
                    // Both arrays are fetched again, as the input array is refreshed along with
                    // the output array.
                    audioEncoderInputBuffers = audioEncoder.getInputBuffers();
                } else if (audioOutputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Logger.debug("VideoEditorPlayer", "audio encoder: output format changed");
                    encoderOutputAudioFormat = audioEncoder.getOutputFormat();
                } else {
                    Logger.debug("VideoEditorPlayer", "audio encoder: returned output buffer: " + audioOutputBufIndex);
                    Logger.debug("VideoEditorPlayer", "audio encoder: returned buffer of size " + audioEncoderInfo.size + " flags:" + audioEncoderInfo.flags);
                    ByteBuffer outputBuffer = audioEncoderOutputBuffers[audioOutputBufIndex];
                    if ((audioEncoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Logger.debug("VideoEditorPlayer", "audio encoder: codec config buffer");
                        audioEncoder.releaseOutputBuffer(audioOutputBufIndex, false);
                    } else {
                        Logger.debug("VideoEditorPlayer", "audio encoder: returned buffer for time " + audioEncoderInfo.presentationTimeUs);
                        if (audioEncoderInfo.size != 0) {
                            muxer.writeSampleData(outputAudioTrack, outputBuffer, audioEncoderInfo);
                        }

                        if ((audioEncoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Logger.debug("VideoEditorPlayer", "audio encoder: EOS");
                            isEncoderOutputAudioDone = true;
                        }
                        audioEncoder.releaseOutputBuffer(audioOutputBufIndex, false);
                    }
                }
            }

            //初始化muxer
            if (!outputStarted &&
                    (encoderOutputAudioFormat != null || !hasAudio) &&
                    encoderOutputVideoFormat != null) {

                Logger.debug("VideoEditorPlayer", "muxer: adding video track.");
                outputVideoTrack = muxer.addTrack(encoderOutputVideoFormat);
                if (hasAudio) {
                    Logger.debug("VideoEditorPlayer", "muxer: adding audio track.");
                    outputAudioTrack = muxer.addTrack(encoderOutputAudioFormat);
                }
                Logger.debug("VideoEditorPlayer", "muxer: starting");
                muxer.start();
                outputStarted = true;
            }
        }
    }

    private void createVideoDecoder() {
        // Creates and starts the playback decoder for the loaded video format, rendering to
        // outputSurface. On failure the error listener is told and videoDecoder is left null,
        // which ends the video thread.
        try {
            videoDecoder = MediaCodec.createDecoderByType(videoFormat.getString(MediaFormat.KEY_MIME));
            Logger.debug("VideoEditorPlayer", "createVideoDecoder");
            videoDecoder.configure(videoFormat, outputSurface, null, 0);
        } catch (IllegalStateException e) {
            Logger.error(LOG_TAG, "codec  failed configuration. ", e);
            notifyError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
            videoDecoder.release();
            videoDecoder = null;
            return;
        } catch (IOException e) {
            Logger.error(LOG_TAG, "codec  failed configuration. ", e);
            notifyError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        videoDecoder.start();
    }

    /**
     * Both threads call this; it acts only after both have finished. Listeners run on the main
     * thread and the release callback is used once.
     */
    private void notifyCompletion() {
        if (audioFinished && videoFinished) {
            // started goes back to false so the next play starts new threads.
            started = false;
            currentPosition = 0;
            MyApp.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (completionListener != null) {
                        completionListener.onCompletion(VideoEditorPlayer.this);
                    }
                    if (releaseCallback != null) {
                        releaseCallback.onCompletion();
                        releaseCallback = null;
                    }
                }
            });
        }
    }

    private void notifyVideoSize() {
        MyApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (videoSizeListener != null) {
                    videoSizeListener.onVideoSizeChanged(VideoEditorPlayer.this, videoWidth, videoHeight);
                }
            }
        });
    }

    private void notifyPrepared() {
        MyApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (preparedListener != null) {
                    preparedListener.onPrepared(VideoEditorPlayer.this);
                }
            }
        });
    }

    private void notifyError(final int what, final int extra) {
        MyApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (errorListener != null) {
                    errorListener.onError(VideoEditorPlayer.this, what, extra);
                }
            }
        });
    }

    /**
     * Positions are compared in both directions, so a jump back of 100 ms or more is also
     * reported; e.g. after 1,000, a position of 1,050 is skipped and 1,120 is sent.
     */
    private void notifyProgress() {
        Logger.debug("VideoEditorPlayer", "mCurrentPosition:" + currentPosition + "  lastPosition:" + lastReportedPosition);
        //进度变化不足100ms不通知
        if (Math.abs(currentPosition - lastReportedPosition) < 100) {
            return;
        }
        lastReportedPosition = currentPosition;
        MyApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (positionListener != null) {
                    positionListener.onProgress(VideoEditorPlayer.this, currentPosition);
                }
            }
        });
    }

    /**
     * Creates the playback track for 16-bit PCM in mono or stereo at the source sample rate, with
     * the minimum buffer size, and starts it so written PCM plays at once. A new Sonic with the
     * current speed is made with it; both are released when the audio thread ends.
     */
    private void initAudioTrack() {
        Logger.debug("VideoEditorPlayer", "initAudioTracker sampleRate:" + sampleRate + " channelConfig:" + channelCount + " audioFormat:" + bytesPerSample + "  mCurrentVolume:" + volume);
        int minBufferSize = AudioTrack.getMinBufferSize(
                sampleRate,
                channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                bytesPerSample, minBufferSize, AudioTrack.MODE_STREAM);

        audioTrack.setStereoVolume(volume, volume);
        audioTrack.play();

        sonic = new Sonic(sampleRate, channelCount);
        sonic.setSpeed(playbackSpeed);
    }

    /**
     * Plays the video: reads chunks from videoPath by index, queues them to the decoder with
     * display times built from frame gaps and speed, and on each output sleeps until its time,
     * measured from the first output less time spent paused, then renders it. It also works out
     * which chunk is shown to report the position, and leaves on release, stop or end of stream.
     */
    private class VideoDecodeRunnable implements Runnable {

        @Override
        public void run() {
            FileInputStream in = null;
            FileChannel inChannel = null;
            try {
                in = new FileInputStream(videoPath);
                inChannel = in.getChannel();
                Logger.debug("VideoEditorPlayer", "VideoDecodeRunnable start");
                // The position shown before the first frame comes from a pending seek, which the
                // input step still applies.
                if (seekPosition > 0) {
                    currentPosition = seekPosition;
                } else {
                    currentPosition = 0;
                }
                notifyProgress();
                videoFinished = false;
                if (videoDecoder == null) {
                    createVideoDecoder();
                    // A decoder that could not be made was reported through notifyError.
                    if (videoDecoder == null) {
                        return;
                    }
                }
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                ByteBuffer[] buffers = videoDecoder.getInputBuffers();
                // 每次跳转时已送入解码器的帧数，以及跳转后的帧偏移
                List<Integer> seekList = new ArrayList<>();
                List<Integer> seekListSave = new ArrayList<>();
                // counter counts queued inputs and renderedCount rendered outputs. A seek records
                // the number of inputs queued so far and the total index shift, e.g. seeking to
                // index 200 after 50 inputs records 50 and 150, so output 60 then maps to chunk
                // 210.
                int counter = 0;
                int renderedCount = 0;
                int seekOffset = 0;
                int currentSample = 0;
                // Frames the last shown one moved on: more than 1 where high speeds skip frames.
                int step = 1;
                boolean advanced = false;
                int loopCount = 0;
                long pausedTime = 0;
                boolean hasMoreInput = true;
                long startWhen = 0;
                long presentationTimeUs = 0;

                while (true) {
                    if (released.get()) {
                        break;
                    }
                    // While paused no input is queued, but output is still drained below.
                    if (paused.get()) {
                        Logger.debug("VideoEditorPlayer", "isPause.get(): " + paused.get());
                    } else if (hasMoreInput) {
                        int inputIndex = videoDecoder.dequeueInputBuffer(1000);
                        if (inputIndex >= 0) {
                            ByteBuffer decoderInputBuffer = buffers[inputIndex];
                            // Seeks are applied when an input buffer is free, moving currentSample
                            // to the target and adding the jump to seekOffset.
                            if (seekPosition > 0) {
                                int videoFrameIndex = toFrameIndex(seekPosition);
                                seekOffset = seekOffset + videoFrameIndex - currentSample;
                                seekList.add(counter);
                                seekListSave.add(seekOffset);
                                seekPosition = -1;
                                currentSample = videoFrameIndex;
                            }
                            Logger.debug("VideoEditorPlayer", "VideoDecodeRunnable videoframeIndex:" + currentSample + "  videoSeekPosition:" + seekPosition);
                            //时光倒流
                            int sampleIndex = currentSample;
                            // With reversed set, each index counts from the end of the list, so
                            // the same forward walk plays backwards.
                            if (reversed) {
                                sampleIndex = videoFrames.size() - 1 - currentSample;
                            }
                            // Input ends past the last chunk or at the first chunk at or beyond
                            // endLimitMs, compared in microseconds.
                            if (currentSample < videoFrames.size() && (endLimitMs <= 0 || videoFrames.get(sampleIndex).timestamp < endLimitMs * 1000)) {
                                // 按播放速度累加帧间隔作为显示时间
                                if (counter > 0) {
                                    // Display time adds the gap from the frame step frames back,
                                    // the one shown before, divided by the speed; the first frame
                                    // is at 0. Example: a 40,000 µs gap at speed 2 adds 20,000, and
                                    // two 40,000 µs gaps at speed 4 add 20,000. In reverse the
                                    // gap to the following original frames is used.
                                    long frameDuration;
                                    if (reversed) {
                                        if (sampleIndex == 0) {
                                            frameDuration = 0;
                                        } else {
                                            frameDuration = (long) ((videoFrames.get(Math.min(videoFrames.size() - 1, sampleIndex + step)).timestamp - videoFrames.get(sampleIndex).timestamp) / playbackSpeed);
                                        }
                                    } else {
                                        frameDuration = (long) ((videoFrames.get(sampleIndex).timestamp - videoFrames.get(Math.max(0, sampleIndex - step)).timestamp) / playbackSpeed);
                                    }
                                    presentationTimeUs += frameDuration;
                                }
                                FrameChunk videoFrame = videoFrames.get(sampleIndex);
                                int sampleSize = videoFrame.size;
                                long sampleOffset = videoFrame.offset;

                                // 写入视频帧
                                ByteBuffer inputBuffer = ByteBuffer.allocate(sampleSize);
                                inChannel.position(sampleOffset);
                                inChannel.read(inputBuffer);
                                inputBuffer.flip();
                                decoderInputBuffer.put(inputBuffer);
                                videoDecoder.queueInputBuffer(inputIndex, 0, sampleSize, presentationTimeUs, 0);
                            } else {
                                //播放结束
                                Logger.debug("VideoEditorPlayer", "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                                // End of stream is queued with the last display time; the output
                                // side leaves the loop when it comes out.
                                videoDecoder.queueInputBuffer(inputIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                hasMoreInput = false;
                            }
                            counter++;
                            // At speed 4 and above frames are skipped: step is 2 from 4, 4 from 8
                            // and 8 from 16. Example: speed 5 queues every second frame, each
                            // shown for its two-frame gap divided by 5, e.g. 80,000 / 5 = 16,000
                            // µs.
                            if (playbackSpeed >= 16) {
                                step = 8;
                            } else if (playbackSpeed >= 8) {
                                step = 4;
                            } else if (playbackSpeed >= 4) {
                                step = 2;
                            } else {
                                step = 1;
                            }
                            currentSample = currentSample + step;

                            //裁剪区域外直接播放到结尾裁剪片段，然后从头播放
                            if (cutEnd > 0 && loopCount < 2
                                    && videoFrames.get(sampleIndex).timestamp / 1000 >= cutEnd) {
                                // At most two jumps back, so the range plays three times before
                                // playback goes on to the end.
                                seekPosition = cutStart;
                                loopCount++;
                            }
                        }
                    }
                    Logger.debug("VideoEditorPlayer", "VideoDecodeRunnable  dequeueOutputBuffer push");
                    // Waits up to 10 ms for a decoded frame.
                    int outputIndex = videoDecoder.dequeueOutputBuffer(info, 10000);
                    if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        Logger.debug("VideoEditorPlayer", "INFO_OUTPUT_BUFFERS_CHANGED");
                        videoDecoder.getOutputBuffers();
                    } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        Logger.debug("VideoEditorPlayer", "INFO_OUTPUT_FORMAT_CHANGED format : " + videoDecoder.getOutputFormat());
                    } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // The thread waits only while paused and no output is ready; time spent
                        // waiting is added to pausedTime so pacing resumes without rushing to
                        // catch up.
                        if (paused.get()) {
                            try {
                                long pauseTime = System.currentTimeMillis();
                                synchronized (pauseLock) {
                                    Logger.debug("VideoEditorPlayer", "VideoDecodeRunnable wait");
                                    // Checked again under the lock: a play, stop or release that
                                    // came first has already notified.
                                    if (paused.get() && !stopped.get() && !released.get()) {
                                        pauseLock.wait();
                                    }
                                }
                                pausedTime = pausedTime + System.currentTimeMillis() - pauseTime;
                            } catch (InterruptedException e) {
                                Logger.error(LOG_TAG, "pauseSyncObject.wait() error:" + e);
                            }
                        }
                    } else {
                        if (!advanced) {
                            // The clock starts at the first output, so decoder start-up time does
                            // not count.
                            startWhen = System.currentTimeMillis();
                            advanced = true;
                        }
                        // Milliseconds until this frame is due: its display time minus time played
                        // so far. Example: a frame at 1,000 ms with 950 ms played sleeps 50 ms; a
                        // late frame is shown at once.
                        long realTime = info.presentationTimeUs / 1000 - (System.currentTimeMillis() - startWhen - pausedTime);
                        // 根据跳转记录换算当前显示的帧
                        int index;
                        // Without seeks the shown chunk is the count of rendered outputs; with
                        // seeks the offset of the matching seek is added, moving to the next
                        // record once that many outputs have rendered.
                        if (seekList.size() <= 0) {
                            index = renderedCount;
                        } else {
                            int seekIndex;
                            if (seekList.size() > 1 && renderedCount >= seekList.get(1)) {
                                seekIndex = 1;
                            } else {
                                seekIndex = 0;
                            }
                            index = seekListSave.get(seekIndex) + renderedCount;
                            if (seekIndex > 0) {
                                seekList.remove(0);
                                seekListSave.remove(0);
                            }
                        }

                        // Clamped so skipped steps or seeks cannot read past the list.
                        if (index >= videoFrames.size()) {
                            index = videoFrames.size() - 1;
                        }
                        // Chunk timestamps in microseconds become the reported position in
                        // milliseconds.
                        currentPosition = (int) (videoFrames.get(index).timestamp / 1000);
                        notifyProgress();

                        try {
                            Logger.debug("VideoEditorPlayer", "sleepTime:" + realTime + " videoInfo.presentationTimeUs:" + info.presentationTimeUs + " startWhen"
                                    + startWhen + "  pausedTime:" + pausedTime + "  System.currentTimeMillis():" + System.currentTimeMillis() + "  videoFrameTime:" + videoFrameTime);
                            if (realTime > 0) {
                                Thread.sleep(realTime);
                            }
                        } catch (InterruptedException | IllegalArgumentException e) {
                            Logger.error(LOG_TAG, e);
                        }

                        // Releasing with render set shows the frame on the surface the decoder was
                        // configured with.
                        videoDecoder.releaseOutputBuffer(outputIndex, true);
                        renderedCount++;
                    }
                    // The loop ends on an end-of-stream output, or on stop after any other pass.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                        if (stopped.get()) {
                            break;
                        }
                        continue;
                    }
                    // 所有帧都已渲染，停止播放
                    Logger.debug("VideoEditorPlayer", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                    break;
                }
                // The decoder is released at the end of each run, so the next play creates a new
                // one.
                videoDecoder.release();
                videoDecoder = null;
                videoFinished = true;
                notifyCompletion();
                Logger.debug("VideoEditorPlayer", "VideoDecodeRunnable end");
            } catch (FileNotFoundException e) {
                Logger.error(LOG_TAG, "VideoDecodeRunnable error ", e);
            } catch (IOException e) {
                Logger.error(LOG_TAG, "VideoDecodeRunnable error ", e);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (inChannel != null) {
                        inChannel.close();
                    }

                } catch (IOException e) {
                    Logger.warn(LOG_TAG, "VideoDecodeRunnable in.close error ", e);
                }
            }
        }


    }

    /**
     * Plays the audio: writes PCM chunks from audioPath to the AudioTrack in list order, directly
     * at speed 1 or through Sonic otherwise, and the blocking stream writes pace the loop. It
     * handles pause, seek, reverse, end limit and repeat like the video thread, and leaves on
     * release, stop or the end of the chunks.
     */
    private class AudioDecodeRunnable implements Runnable {
        @Override
        public void run() {
            // With no audio chunks the thread returns at once without touching the track.
            if (audioFrames.size() == 0) {
                return;
            }
            FileInputStream in = null;
            FileChannel inChannel = null;
            try {
                in = new FileInputStream(audioPath);
                inChannel = in.getChannel();
                Logger.debug("VideoEditorPlayer", "AudioDecodeRunnable start");
                audioFinished = false;
                if (audioTrack == null) {
                    initAudioTrack();
                }

                int loopCount = 0;
                int currentSample = 0;
                boolean isInputDone = false;
                while (true) {
                    // Pause is checked before each chunk, so audio stops within one chunk.
                    if (paused.get()) {
                        try {
                            synchronized (pauseLock) {
                                Logger.debug("VideoEditorPlayer", "AudioDecodeRunnable wait");
                                // Checked again under the lock, as in the video thread.
                                if (paused.get() && !stopped.get() && !released.get()) {
                                    pauseLock.wait();
                                }
                            }
                        } catch (InterruptedException e) {
                            Logger.error(LOG_TAG, "pauseSyncObject.wait() error:" + e);
                        }
                    }
                    if (released.get()) {
                        break;
                    }

                    // A positive seek target moves the next chunk index; 0 or less is ignored.
                    if (audioSeekPosition > 0) {
                        currentSample = toAudioFrameIndex(audioSeekPosition);
                        audioSeekPosition = -1;
                    }
                    Logger.debug("VideoEditorPlayer", "AudioDecodeRunnable currentSample:" + currentSample + "  audioSeekPosition:" + audioSeekPosition);
                    //时光倒流
                    int sampleIndex = currentSample;
                    if (reversed) {
                        sampleIndex = audioFrames.size() - 1 - sampleIndex;
                    }
                    //播放结束
                    if (currentSample >= audioFrames.size() || (endLimitMs > 0 && audioFrames.get(sampleIndex).timestamp >= endLimitMs * 1000)) {
                        Logger.debug("VideoEditorPlayer", "InputBuffer END");
                        if (playbackSpeed != 1) {
                            Logger.debug("VideoEditorPlayer", "OutputBuffer END");
                            sonic.flush();
                        }
                        isInputDone = true;
                    } else {
                        // 写入音频帧
                        FrameChunk audioInfo = audioFrames.get(sampleIndex);
                        int sampleSize = audioInfo.size;
                        long sampleOffset = audioInfo.offset;
                        ByteBuffer byteBuffer = ByteBuffer.allocate(sampleSize);
                        inChannel.position(sampleOffset);
                        inChannel.read(byteBuffer);
                        byteBuffer.flip();
                        byte[] buffers = new byte[sampleSize];
                        byteBuffer.get(buffers);

                        // At speed 1 PCM goes straight to the track; otherwise Sonic stretches it
                        // and its ready output is written below.
                        if (playbackSpeed == 1) {
                            audioTrack.write(buffers, 0, sampleSize);
                            Logger.debug("VideoEditorPlayer", "AudioDecodeRunnable  audioTrack.write push");
                        } else {
                            sonic.putBytes(buffers, sampleSize);
                        }

                        //裁剪区域外直接播放到结尾裁剪，然后从头播放
                        if (cutEnd > 0 && loopCount < 2
                                && audioFrames.get(sampleIndex).timestamp / 1000 >= cutEnd) {
                            // Same rule as the video thread: at most two jumps back to cutStart.
                            audioSeekPosition = cutStart;
                            loopCount++;
                        }
                    }
                    if (playbackSpeed != 1) {
                        int len = sonic.availableBytes();
                        // 处理音频
                        if (len > 0) {
                            byte[] bytes = new byte[len];
                            sonic.receiveBytes(bytes, len);
                            audioTrack.write(bytes, 0, len);
                            Logger.debug("VideoEditorPlayer", "AudioDecodeRunnable  audioTrack.write push");
                        }
                    }
                    if (isInputDone) {
                        break;
                    }
                    currentSample++;
                    if (stopped.get()) {
                        break;
                    }
                }
                // The track and Sonic are released here, so the next play's thread creates new
                // ones.
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
                sonic.close();
                sonic = null;
                audioFinished = true;
                notifyCompletion();
                Logger.debug("VideoEditorPlayer", "AudioDecodeRunnable end");
            } catch (FileNotFoundException e) {
                Logger.error(LOG_TAG, "VideoDecodeRunnable error ", e);
            } catch (IOException e) {
                Logger.error(LOG_TAG, "VideoDecodeRunnable error ", e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Logger.warn(LOG_TAG, "VideoDecodeRunnable in.close error ", e);
                    }
                }
                if (inChannel != null) {
                    try {
                        inChannel.close();
                    } catch (IOException e) {
                        Logger.warn(LOG_TAG, "VideoDecodeRunnable inChannel.close error ", e);
                    }
                }
            }
        }
    }
}
