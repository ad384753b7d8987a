/*
 * Chains edits on one video by passing a single working file, currentPath, from step to step. Each
 * operation reads currentPath and then replaces it with the file it wrote. parse must run first:
 * it transcodes the input into a cache file named after the input's MD5 digest, reusing that file
 * if it already exists, and then sets currentPath. Trimming, tail looping, reversing, speed change
 * and concatenation each write a new temp file. Those names carry a suffix from the static
 * fileCounter, so repeated edits do not overwrite each other. Reverse, speed and filter keep the
 * path they started from, so undoReverse, restoreSpeed and undoFilter can switch currentPath back.
 * applyFilter ends by moving the result into the videos directory under a timestamp name.
 */
package com.lordavia.shortvideoeditor.media;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.text.TextUtils;
import android.util.Log;

import com.lordavia.common.MyApp;
import com.lordavia.common.StorageDirs;
import com.lordavia.common.widget.LoadingDialog;
import com.lordavia.core.service.Logger;
import com.lordavia.core.service.media.MediaPublisher;
import com.lordavia.shortvideoeditor.audio2.AudioSegment;
import com.lordavia.shortvideoeditor.audio.AudioProcessException;
import com.lordavia.shortvideoeditor.filter.FilterProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.b.a_2;

public class VideoProcessor {

    /**
     * The original file; it is read only to compute the hash and as the source of the first
     * transcode.
     */
    private final String inputPath;
    /**
     * Null until parse runs. After that, every edit reads from this path and then reassigns it.
     */
    private String currentPath;
    private CompletionCallback callback;
    /**
     * The input of the last reverseVideo call, which undoReverse switches back to.
     * clearReverseBackup empties it.
     */
    private String reversePath;
    /**
     * Built on the first speed change that is not 1, using the path current at that moment. Later
     * changes reuse this same exporter until clearSpeed drops it.
     */
    private SpeedExporter speedProcessor;
    /**
     * The path current before the last non-NORMAL applyFilter call, which undoFilter switches back
     * to.
     */
    private String filterBackupPath;
    private List<String> tempFiles = new ArrayList<>();
    private boolean ready = false;
    private String parsedPath;
    private String fileHash;

    /**
     * Static, so all instances share it, and every constructor resets it to 0. Each edit appends
     * the value and then increments it, which keeps output names distinct.
     */
    public static int fileCounter = 0;

    public VideoProcessor(String inputPath, CompletionCallback callback) {
        this.callback = callback;
        this.inputPath = inputPath;
        fileCounter = 0;
    }

    /**
     * Transcodes only on the first call for a given file content. A later call, even from a new
     * instance, finds the .parsed file in the video cache and reuses it. On both paths,
     * currentPath ends up at the cached file.
     */
    public void parse(ProgressListener listener) throws Exception {
        String fileHash = getFileHash();
        File parsedFile = new File(StorageDirs.getVideoCacheDir(MyApp.getAppContext()), fileHash + ".parsed");
        parsedPath = parsedFile.getAbsolutePath();
        if (!parsedFile.exists()) {
            //对输入地址进行转码
            VideoDecoder decoder = new VideoDecoder();
            decoder.transcode(inputPath, parsedPath, listener);
        }
        currentPath = parsedPath;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * The digest is computed once per instance and then reused. It depends on the file's bytes,
     * not its path, so the same content under another name maps to the same cache file.
     */
    private String getFileHash() throws IOException, NoSuchAlgorithmException {
        if(TextUtils.isEmpty(fileHash)) {
            fileHash = Md5Utils.md5File(new File(inputPath));
        }
        return fileHash;
    }

    public interface CompletionCallback {
        void onFinished();
    }

    /**
     * Copies the samples in a range without re-encoding: first the video track, then the audio
     * track, into a new MP4. startSec and endSec are multiplied by 1000 to give microseconds, so
     * they act as milliseconds; for example, 1500 becomes 1,500,000 µs. Video progress fills 0 to
     * 50 and audio progress fills 50 to 100.
     */
    public void trimVideo(int startSec, int endSec, ProgressListener listener) throws IOException, NoSuchAlgorithmException {

        long startUs = startSec * 1000;
        long endUs = endSec * 1000;


        String inputPath = currentPath;

        // The name combines the input's hash with the counter, for example "<hash>.cut-0" and then
        // "<hash>.cut-1".
        String outputPath = new File(StorageDirs.getRecordTempDir(MyApp.getAppContext()), getFileHash() + ".cut-" + fileCounter++).getAbsolutePath();;

        MediaExtractor extractor = null;
        MediaMuxer muxer = null;
        // An unstarted muxer cannot be stopped, only released.
        boolean muxerStarted = false;

        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(inputPath);
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);


            // Set up the tracks.
            int videoTrackIndex = -1;
            // If the file has more than one video or audio track, the loop below keeps the last
            // one of each kind. KEY_MAX_INPUT_SIZE is read without a containsKey check.
            int audioTrackIndex = -1;
            int maxBufferSize = 0;
            long duration = 0;

            //获取视频最大缓存
            MediaFormat videoFormat = null;
            MediaFormat audioFormat = null;

            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    maxBufferSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    videoTrackIndex = i;
                    videoFormat = format;
                    if(format.containsKey(MediaFormat.KEY_DURATION)) {
                        duration = format.getLong(MediaFormat.KEY_DURATION);
                    } else {
                        duration = 0;
                    }
                } else if(mime.startsWith("audio/")) {
                    audioTrackIndex = i;
                    audioFormat = format;
                }
            }

            // a given end time replaces the track duration
            if(endUs >= 0) {
                duration = endUs;
            }

            //视频裁剪
            extractor.selectTrack(videoTrackIndex);
            // Set up our tracks.
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Both tracks must be added before start(), because MediaMuxer accepts no new tracks
            // once started.
            MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
            int videoTrack = muxer.addTrack(videoFormat);
            int audioTrack = muxer.addTrack(audioFormat);
            muxer.start();
            muxerStarted = true;


            //从源文件读取数据
            ByteBuffer inputBuffer = ByteBuffer.allocate(maxBufferSize);

            //seek to
            extractor.selectTrack(videoTrackIndex);
            // The extractor lands on the sync frame at or before startUs, so the output can begin
            // a little before the requested start.
            extractor.seekTo(startUs, extractor.SEEK_TO_CLOSEST_SYNC);

            long baseTime = -1;
            long currentReadTime = 0;
            int lastProgress = 0;
            for (; ; ) {
                int bufferLen = extractor.readSampleData(inputBuffer, 0);

                currentReadTime = extractor.getSampleTime();
                // Times are rebased to the first sample read, so the output starts at 0 as the
                // audio does. With endSec <= 0 only end of stream stops the loop.
                if (baseTime < 0)
                    baseTime = currentReadTime;
                // Example: with startUs 2,000,000 and endUs 5,000,000, duration becomes 5,000,000,
                // and the check below stops once the rebased time reaches 3,000,000.
                currentReadTime -= baseTime;//读取时间
                if ((endSec > 0 && currentReadTime >= (duration - startUs)) || bufferLen < 0) {//end of file
                    break;
                }

                info.size = bufferLen;

                info.presentationTimeUs = currentReadTime;//计算出写入的相对时间

                info.offset = 0;
                info.flags = extractor.getSampleFlags();
                muxer.writeSampleData(videoTrack, inputBuffer, info);
                extractor.advance();

                //获取当前位置百分比
                int progress = (int) (50.0 * currentReadTime / (duration - startUs));
                // Example: a rebased time of 1,500,000 in a 3,000,000 µs range gives (int)(50.0 ×
                // 0.5) = 25. The listener is called only when this whole-number value changes.
                if (lastProgress != progress) {
                    lastProgress = progress;
                    listener.onProgress(lastProgress);
                }
            }

            //音频裁剪
            Logger.logInfo("startReadTime:" + baseTime + ",currentReadTime(end):" + currentReadTime);
            // Audio starts only after all video is written. lastProgress carries over, so the
            // reported progress continues upward from the video phase.
            extractor.unselectTrack(videoTrackIndex);
            extractor.selectTrack(audioTrackIndex);
            audioInfo = new MediaCodec.BufferInfo();

            // measure the interval between audio samples
            audioInfo.presentationTimeUs = 0;


            // Measures the audio sample spacing. If the first sample time is 0, that sample is
            // skipped, and the gap between the next two sample times is used. For example, times
            // 0, 23219 and 46438 give 23219. Audio timestamps are then rebuilt from 0 in steps of
            // this gap, rather than copied from the source.
            extractor.readSampleData(inputBuffer, 0);
            if (extractor.getSampleTime() == 0) {
                extractor.advance();
            }
            extractor.readSampleData(inputBuffer, 0);
            long secondTime = extractor.getSampleTime();
            extractor.advance();
            extractor.readSampleData(inputBuffer, 0);
            long thirdTime = extractor.getSampleTime();
            long sampleSize = Math.abs(thirdTime - secondTime);
            Logger.logInfo("AudioSampleTime is " + sampleSize);

            // The probe above advanced the extractor, so it must seek again before copying.
            extractor.seekTo(startUs, extractor.SEEK_TO_CLOSEST_SYNC);

            while (true) {
                int bufferLen = extractor.readSampleData(inputBuffer, 0);

                // The stop test compares the rebuilt timestamp with the range length. With the
                // earlier example, audio stops once it reaches 3,000,000 µs.
                currentReadTime = extractor.getSampleTime();
                if (duration > 0 && audioInfo.presentationTimeUs >= duration - startUs || bufferLen < 0) {
                    break;
                }
                Logger.logInfo("trackIndex is " + extractor.getSampleTrackIndex() + ";presentationTimeUs is " + extractor.getSampleTime());
                extractor.advance();

                audioInfo.offset = 0;
                audioInfo.size = bufferLen;

                muxer.writeSampleData(audioTrack, inputBuffer, audioInfo);
                audioInfo.presentationTimeUs += sampleSize;

                //获取当前位置百分比
                int progress = 50 + (int) (50.0 * audioInfo.presentationTimeUs / (duration - startUs));
                // The audio phase maps its time onto 50 to 100. Halfway through the range, this
                // gives 75.
                if (lastProgress != progress) {
                    lastProgress = progress;
                    listener.onProgress(lastProgress);
                }
            }
            extractor.unselectTrack(audioTrackIndex);

        } finally {
            // stop() finalizes the MP4 only if start() was reached. release() runs in every case.
            if (muxer != null) {
                if (muxerStarted) muxer.stop();
                muxer.release();
            }
            if (extractor != null) {
                extractor.release();
            }
        }

        // This is set only after the try block completes. If an exception is thrown, currentPath
        // still names the previous file.
        currentPath = outputPath;

    }

    /**
     * Saves the current path for undoReverse before VideoLooper, built with the argument 2, writes
     * the new file. currentPath changes only if export() returns without throwing.
     */
    public void reverseVideo(ProgressListener listener) throws IOException {
        reversePath = currentPath;
        String outputPath = new File(StorageDirs.getRecordTempDir(MyApp.getAppContext()), getBaseName(currentPath) + ".revers_2-" + fileCounter++).getAbsolutePath();;
        VideoLooper videoLooper = new VideoLooper(2, currentPath, outputPath, listener);
        videoLooper.export();
        currentPath = outputPath;
    }


    /**
     * Writes the range [startUs, endUs) three times in a row, with the last copy running on to the
     * end of the file. The first pass reads from 0 to endUs, and the second reads from startUs to
     * endUs. The third starts at startUs and, once seekCount reaches 2, runs to end of file.
     * Example: with duration 10 s, start 6 s and end 8 s, the output is 0–8, 6–8 and 6–10, giving
     * 14 s, which matches newDuration. As in trimVideo, the arguments are scaled by 1000 to get
     * microseconds.
     */
    public void trimVideoWithTail(int startSec, int endSec, ProgressListener listener) throws IOException {

        long startUs = startSec * 1000;
        long endUs = endSec * 1000;


        String inputPath = currentPath;

        String outputPath = new File(StorageDirs.getRecordTempDir(MyApp.getAppContext()), getBaseName(currentPath) + ".cut-" + fileCounter++).getAbsolutePath();;

        MediaExtractor extractor = null;
        MediaMuxer muxer = null;
        // An unstarted muxer cannot be stopped, only released.
        boolean muxerStarted = false;

        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(inputPath);
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);


            // Set up the tracks.
            int videoTrackIndex = -1;
            // As in trimVideo, the last video and last audio track found are used.
            int audioTrackIndex = -1;
            int maxBufferSize = 0;
            long duration = 0;

            //获取视频最大缓存
            MediaFormat videoFormat = null;
            MediaFormat audioFormat = null;

            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    maxBufferSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    videoTrackIndex = i;
                    videoFormat = format;
                    if(format.containsKey(MediaFormat.KEY_DURATION)) {
                        duration = format.getLong(MediaFormat.KEY_DURATION);
                    } else {
                        duration = 0;
                    }
                } else if(mime.startsWith("audio/")) {
                    audioTrackIndex = i;
                    audioFormat = format;
                }
            }

            // A negative end means the range runs to the end of the track. In that case the pass
            // boundaries come from the end-of-stream branch below, not from sampleTime.
            if(endUs < 0) {
                endUs = duration;
            }

            //视频裁剪
                extractor.selectTrack(videoTrackIndex);
                // Set up our tracks.
                MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
                MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();

                // newDuration equals duration plus two extra copies of the range. With the 10 s
                // example, 10 + 2 × 2 = 14 s. It is also the denominator for progress below.
                long newDuration = duration + 2 * (endUs - startUs);
                videoFormat.setLong(MediaFormat.KEY_DURATION, newDuration);
                audioFormat.setLong(MediaFormat.KEY_DURATION, newDuration);

                int videoTrack = muxer.addTrack(videoFormat);
                int audioTrack = muxer.addTrack(audioFormat);
                muxer.start();
                muxerStarted = true;


                //从源文件读取数据
                ByteBuffer inputBuffer = ByteBuffer.allocate(maxBufferSize);

                //seek to
                extractor.selectTrack(videoTrackIndex);
                // Probes the frame spacing on the video track. The probe leaves the extractor
                // advanced, which is why the next line seeks back to 0.
                long sampleInterval = getSampleInterval(extractor, inputBuffer);

                extractor.seekTo(0, extractor.SEEK_TO_CLOSEST_SYNC);

                long currentWriteTime = 0;
                int lastProgress = 0;
                int seekCount = 0;

                // The sample time is read before readSampleData. At end of stream, readSampleData
                // returns -1, and that also triggers the jump back while seekCount is below 2.
                while (true) {
                    long sampleTime = extractor.getSampleTime();
                    int bufferLen = extractor.readSampleData(inputBuffer, 0);

                    // jump back to the start of the range twice, also where the range runs to the
                    // end of the file
                    if (seekCount < 2 && (sampleTime >= endUs || bufferLen < 0)) {
                        seekCount++;
                        extractor.seekTo(startUs, extractor.SEEK_TO_CLOSEST_SYNC);
                        continue;
                    }


                    if (bufferLen < 0) {//end of file
                        break;
                    }

                    // The time is advanced before each write, so the first frame is stamped at one
                    // interval, not at 0. All frames are spaced evenly, whatever their source
                    // times.
                    currentWriteTime += sampleInterval;

                    videoInfo.size = bufferLen;
                    videoInfo.presentationTimeUs = currentWriteTime;//计算出写入的相对时间

                    videoInfo.offset = 0;
                    videoInfo.flags = extractor.getSampleFlags();
                    muxer.writeSampleData(videoTrack, inputBuffer, videoInfo);
                    extractor.advance();

                    //获取当前位置百分比
                    int progress = (int) (50L * currentWriteTime / newDuration);
                    // Example: after 7 s of the 14 s total, 50 × 7,000,000 / 14,000,000 gives 25.
                    // Because of the 50L factor, the product is computed as a long.
                    if (lastProgress != progress) {
                        lastProgress = progress;
                        listener.onProgress(lastProgress);
                    }
                }

            //音频裁剪
            currentWriteTime = 0L;
            // Audio restarts its own timeline from 0. It uses the same three-pass jump sequence
            // with its own sample spacing. lastProgress is not reset.
            extractor.unselectTrack(videoTrackIndex);
            extractor.selectTrack(audioTrackIndex);
            {
                // Same probe as for video, but on the audio track. seekCount is reset so that
                // audio also gets its two jumps.
                sampleInterval = getSampleInterval(extractor, inputBuffer);
                extractor.seekTo(0, extractor.SEEK_TO_CLOSEST_SYNC);
                seekCount = 0;
            }

            while (true) {
                long sampleTime = extractor.getSampleTime();
                int bufferLen = extractor.readSampleData(inputBuffer, 0);

                // jump back to the start of the range twice, also where the range runs to the
                // end of the file
                if (seekCount < 2 && (sampleTime >= endUs || bufferLen < 0)) {
                    seekCount++;
                    extractor.seekTo(startUs, extractor.SEEK_TO_CLOSEST_SYNC);
                    continue;
                }

                if (bufferLen < 0) {//end of file
                    break;
                }

                currentWriteTime += sampleInterval;

                // advance() can come before the write because the sample's bytes are already in
                // inputBuffer.
                extractor.advance();
                audioInfo.offset = 0;
                audioInfo.size = bufferLen;
                audioInfo.presentationTimeUs = currentWriteTime;

                muxer.writeSampleData(audioTrack, inputBuffer, audioInfo);

                //获取当前位置百分比
                int progress = 50 + (int) (50L * currentWriteTime / newDuration);
                // Audio progress fills 50 to 100 against the same newDuration as the video.
                if (lastProgress != progress) {
                    lastProgress = progress;
                    listener.onProgress(lastProgress);
                }
            }

        } finally {
            if (muxer != null) {
                if (muxerStarted) muxer.stop();
                muxer.release();
            }
            if (extractor != null) {
                extractor.release();
            }
        }

        // Set only when both phases finish without throwing.
        currentPath = outputPath;

    }


    /**
     * Does nothing if no reverse has run, or if clearReverseBackup has emptied the backup.
     */
    public void undoReverse() {
        if(!TextUtils.isEmpty(reversePath)) {
            currentPath = reversePath;
        }
    }

    public void clearReverseBackup () {
        reversePath = null;
    }

    /**
     * For any speed other than 1, exports a new file with the speed in its name, for example
     * "<base>_1.5.speed-3". Speed 1 switches currentPath back to the exporter's input path if an
     * exporter exists, and otherwise leaves it unchanged. The exporter keeps the listener it was
     * built with. Progress during later exports therefore goes to the first call's listener, while
     * this call's listener receives only the final 100.
     */
    public void changeSpeed(double speed, ProgressListener listener) throws IOException, NoSuchAlgorithmException {
        if(speed != 1) {
            String outputPath = new File(StorageDirs.getRecordTempDir(MyApp.getAppContext()), getBaseName(currentPath) + "_" + speed + ".speed-" + fileCounter++).getAbsolutePath();;
            if(speedProcessor == null) {
                speedProcessor = new SpeedExporter(currentPath, listener);
            }
            speedProcessor.export(speed, outputPath);
            currentPath = outputPath;
        }else if(speedProcessor != null) {
            currentPath = speedProcessor.getInputPath();
        }

        listener.onProgress(100);
    }

    /**
     * Does nothing until a speed export has created the exporter.
     */
    public void restoreSpeed() {
        if(speedProcessor != null) {
            currentPath = speedProcessor.getInputPath();
        }
    }

    /**
     * After this, the next speed change that is not 1 builds a new exporter from whatever path is
     * then current.
     */
    public void clearSpeed() {
        speedProcessor = null;
    }

    /**
     * MediaMerger, built from the segments with 0 and -1, writes the merged file from currentPath
     * to outputPath. currentPath moves to that file once merge returns.
     */
    public void concatClips(List<AudioSegment> segments, LoadingDialog loadingDialog) throws IOException, AudioProcessException {

        String pattern = "yyyy-MM-dd-HH-mm-ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
        String date = simpleDateFormat.format(new Date()) + ".mp4";

        MediaMerger mediaMerger = new MediaMerger(segments, 0, -1);
        String outputPath = new File(StorageDirs.getRecordTempDir(MyApp.getAppContext()), getBaseName(currentPath) + ".speed-" + fileCounter++).getAbsolutePath();;
        mediaMerger.merge(currentPath, outputPath);

        currentPath = outputPath;
    }

    public void clearFilterBackup() {
        filterBackupPath = null;
    }

    /**
     * Does nothing if no non-NORMAL filter has run, or after clearFilterBackup.
     */
    public void undoFilter() {
        if(!TextUtils.isEmpty(filterBackupPath)) {
            currentPath = filterBackupPath;
        }
    }

    /**
     * For any filter other than NORMAL, saves the current path, renders into a fixed per-name temp
     * file and reports 100. With NORMAL, the current file itself is what gets moved. In both
     * cases, the file is renamed into the videos directory under a timestamp name to the second,
     * and currentPath points at it afterwards. In the NORMAL case, the previous path no longer
     * holds a file after the move.
     */
    public void applyFilter(a_2.a_3 filterType, ProgressListener listener) throws Exception {
        File output = null;
        if(filterType != a_2.a_3.NORMAL) {
            // Kept for undoFilter.
            filterBackupPath = currentPath;
            // The name depends only on the base name, so filtering the same clip again writes to
            // the same temp file.
            output = new File(StorageDirs.getVideoTempDir(MyApp.getAppContext()), getBaseName(currentPath) + "_filter.temp");
            FilterProcessor filterProcessor = new FilterProcessor(MyApp.getAppContext());
            filterProcessor.setInputPath(currentPath);
            filterProcessor.setFilter(filterType);
            filterProcessor.process(output.getAbsolutePath(), "", listener);
            listener.onProgress(100);
        }else {
            output = new File(currentPath);
        }

        //UI出口输出到公用的位置
        String pattern = "yyyy-MM-dd-HH-mm-ss";
        // Example name: "2030-01-31-14-05-09.mp4".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        String date = simpleDateFormat.format(new Date()) + ".mp4";

        File videoExportFile = new File(StorageDirs.getVideosDir(MyApp.getAppContext()), date);

        // File.renameTo returns false rather than throwing, for example across filesystems. That
        // case is turned into an IOException, and currentPath keeps its old value.
        if (!output.renameTo(videoExportFile)) {
            throw new IOException("cannot move " + output + " to " + videoExportFile);
        }

        currentPath = videoExportFile.getAbsolutePath();

    }

    /**
     * Hands the video temp directory to MediaPublisher.publish.
     */
    public void exportFile() {
        MediaPublisher.publish(StorageDirs.getVideoTempDir(MyApp.getAppContext()));
    }


    /**
     * Copies audio from startUs with timestamps rebuilt from 0 in steps of the measured spacing,
     * using the same probe as trimVideo. It stops when the rebuilt time reaches endUs − startUs,
     * or at end of stream if endUs ≤ 0. It unselects the track before returning.
     */
    private void copyAudioTrack(MediaMuxer muxer, int audioTrack, MediaExtractor extractor, int audioTrackIndex, ByteBuffer inputBuffer, long startUs, long endUs) {
        extractor.selectTrack(audioTrackIndex);
        MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();

        // measure the interval between audio samples
        audioInfo.presentationTimeUs = 0;
        extractor.readSampleData(inputBuffer, 0);
        if (extractor.getSampleTime() == 0) {
            extractor.advance();
        }
        extractor.readSampleData(inputBuffer, 0);
        long secondTime = extractor.getSampleTime();
        extractor.advance();
        extractor.readSampleData(inputBuffer, 0);
        long thirdTime = extractor.getSampleTime();
        long sampleSize = Math.abs(thirdTime - secondTime);
        Logger.logInfo("AudioSampleTime is " + sampleSize);

        extractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

        while (true) {
            int bufferLen = extractor.readSampleData(inputBuffer, 0);
            long currentReadTime = extractor.getSampleTime();
            if ((endUs > 0 && audioInfo.presentationTimeUs >= endUs - startUs) || bufferLen < 0) {
                extractor.unselectTrack(audioTrackIndex);
                Logger.logInfo("startReadTime:" + currentReadTime + ",audioInfo.presentationTimeUs(end):" + audioInfo.presentationTimeUs);
                return;
            }
            Logger.logInfo("trackIndex is " + extractor.getSampleTrackIndex() + ";presentationTimeUs is " + extractor.getSampleTime());
            extractor.advance();

            audioInfo.offset = 0;
            audioInfo.size = bufferLen;

            muxer.writeSampleData(audioTrack, inputBuffer, audioInfo);
            audioInfo.presentationTimeUs += sampleSize;
        }
    }

    /**
     * Keeps the leading slash and drops the extension. For example, "/a/b/clip.mp4" gives "/clip".
     * File(parent, child) still places that name inside the parent directory.
     */
    public static String getBaseName(String path) {
        int firstIndex = path.lastIndexOf("/");
        firstIndex = firstIndex < 0 ? 0 : firstIndex;
        int lastIndex = path.lastIndexOf(".");
        lastIndex = lastIndex < 0 ? path.length() - 1 : lastIndex;
        return path.substring(firstIndex, lastIndex);
    }

    /**
     * Returns the gap between two consecutive sample times, skipping a first sample stamped 0. For
     * example, 0, 40000 and 80000 give 40000. It leaves the extractor two or three samples further
     * on, so callers must seek afterwards.
     */
    public static long getSampleInterval(MediaExtractor extractor, ByteBuffer inputBuffer) {
        extractor.readSampleData(inputBuffer, 0);
        if (extractor.getSampleTime() == 0) {
            extractor.advance();
        }
        extractor.readSampleData(inputBuffer, 0);
        long secondTime = extractor.getSampleTime();
        extractor.advance();
        extractor.readSampleData(inputBuffer, 0);
        long thirdTime = extractor.getSampleTime();
        return Math.abs(thirdTime - secondTime);
    }

    public static final int seekClosestMode = MediaExtractor.SEEK_TO_CLOSEST_SYNC;


    /**
     * The resource must be a BitmapDrawable; otherwise the cast throws ClassCastException before
     * the try. Write errors are only logged, and the method returns true in both cases.
     */
    public boolean saveResourceAsPng(int resId, String path) {
        boolean b = true;
        Drawable mDrawable = null;
        Bitmap bitmap = null;
        mDrawable = MyApp.getAppContext().getResources().getDrawable(resId);
        bitmap = ((BitmapDrawable) mDrawable).getBitmap();

        FileOutputStream out;
        try {
            out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.PNG,100, out);
            out.close();
        } catch (Exception e) {
            Log.e("TAG","",e);
        }
        return b;
    }

    /**
     * Returns false if opening or copying throws IOException. The finally block closes whichever
     * streams were opened, and only logs any error from closing.
     */
    public boolean copyFile(String srcPath, String targetPath) {
        InputStream in = null;
        OutputStream out = null;

        try {

            in = new FileInputStream(srcPath);
            out = new FileOutputStream(targetPath);
            copyStream(in, out);

            return true;
        } catch(IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                Logger.logError("copyFile",ex);
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1. The returned value is always 0, not a byte
     * count.
     */
    public int copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) > 0)
        {
            output.write(buffer, 0, bytesRead);
        }
        //从input读取所有的数据到output
        return 0;
    }

    /**
     * Writes two lines, "file '<src>'" and "file '<mix>'", replacing any earlier content of
     * targetPath. Returns false on IOException.
     */
    private boolean writeConcatList(String src, String mix, String targetPath) {
        FileWriter out = null;

        try {

            out = new FileWriter(targetPath);
            out.write("file " + "'" + src + "'");
            out.write("\n");
            out.write("file " + "'" + mix + "'");
            out.flush();

            return true;
        } catch(IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                Logger.logError("copyFile",ex);
            }
        }
    }

}
