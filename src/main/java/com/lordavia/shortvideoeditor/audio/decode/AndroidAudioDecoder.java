/*
 * Decodes the first audio track of a file path or a file-descriptor byte range into a raw PCM file
 * with MediaExtractor and MediaCodec, can convert between mono and stereo as each buffer arrives,
 * and then resamples the finished file in place. The public decode overloads open an extractor,
 * decodeTrack reads the track format and configures a decoder, and decodeLoop feeds compressed
 * samples in and writes decoded bytes out before calling resampleFile when a target rate is set
 * and differs. Source format and progress live in instance fields that every decode overwrites, so
 * the target setters take effect only when called before decoding. Progress goes to an optional
 * ProgressListener and is split between the decode and resample stages.
 */
package com.lordavia.shortvideoeditor.audio.decode;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.text.TextUtils;

import com.lordavia.common.MyApp;
import com.lordavia.common.StorageDirs;
import com.lordavia.core.service.Logger;
import com.lordavia.core.service.file.FileStreams;
import com.lordavia.shortvideoeditor.audio2.AudioConfig;
import com.lordavia.shortvideoeditor.audio.AudioConverter;
import com.lordavia.shortvideoeditor.audio.AudioDecoder;
import com.lordavia.shortvideoeditor.audio.AudioProcessException;
import com.lordavia.shortvideoeditor.audio.BaseDecoder;
import com.lordavia.shortvideoeditor.audio.DecodeCallback;
import com.lordavia.shortvideoeditor.resample.ResampleWriter;
import com.lordavia.shortvideoeditor.media.Md5Utils;
import com.lordavia.shortvideoeditor.media.ProgressListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

public class AndroidAudioDecoder extends BaseDecoder implements AudioDecoder {

    private static final String TAG = "AndroidDecoder";
    /**
     * Set from the track format in decodeTrack, then set again if the codec reports a new output
     * format; the value left at the end of the loop decides whether resampling runs.
     */
    private int sampleRate = 0;          // 原始采样率（44.1kHz/48kHz）
    private int channelCount = 0;        // 原始通道数（1=单声道，2=立体声）
    private long durationUs = 0;         // 时长（微秒）
    /**
     * Starts at 0 and is taken from the codec's "bit-width" key before start, which gives 0 if the
     * key is absent; a later format change sets it again with 16 as the fallback.
     */
    private int bytesPerSample = 0;      // 每个采样字节数（16-bit=2，32-bit=4）
    //重采样后的参数
    private int targetSampleRate = -1;
    /**
     * Only handed to the resampler as its target bit depth.
     */
    private int bitDepth = -1;
    /**
     * A value above 0 turns on per-buffer channel conversion in decodeLoop, and the same value is
     * passed to the resampler.
     */
    private int targetChannels = -1;

    /**
     * Last percent sent to the listener; a new value is reported only when it differs from this
     * one.
     */
    private int progress = 0;
    /**
     * Upper bound of decode-stage progress; the remainder, up to 100, belongs to resampling.
     */
    private int progressScale = 100;

    /**
     * Set only by the ProgressListener constructor; every report checks it for null.
     */
    private ProgressListener progressListener;



    /**
     * Passes a null listener and flag 0 to BaseDecoder, with no progress listener.
     */
    public AndroidAudioDecoder() {
        super(null, 0);
    }

    public AndroidAudioDecoder(Listener listener, int flag) {
        super(listener, flag);
    }

    public AndroidAudioDecoder(ProgressListener progressListener) {
        super(null, 0);
        this.progressListener=progressListener;
    }

    public void setTargetSampleRate(int targetSampleRate) {
        this.targetSampleRate = targetSampleRate;
    }

    public void setBitDepth(int bitDepth) {
        this.bitDepth = bitDepth;
    }

    public void setTargetChannels(int targetChannels) {
        this.targetChannels = targetChannels;
    }

    /**
     * Names the output after the MD5 of the source contents, so the same audio maps to the same
     * "<md5>.parsed" path in the video cache dir.
     */
    public void decodeFile(String srcFilePath) throws AudioProcessException, IOException, NoSuchAlgorithmException {
        String md5 = Md5Utils.md5File(new File(srcFilePath));
        decode(srcFilePath, new File(StorageDirs.getVideoCacheDir(MyApp.getAppContext()), md5 + ".parsed").getAbsolutePath());
    }


    @Override
    public void decode(String srcFilePath, String parsedFilePath) throws AudioProcessException {
        // Skip 0 and usefulDuration -1 mean decode from the start up to the track's reported
        // duration (see decodeTrack).
        decode(srcFilePath, parsedFilePath, 0, -1);
    }

    @Override
    public void decode(String srcFilePath, String parsedFilePath, long skipDuration, long usefulDuration) throws AudioProcessException {
        // A false return covers data-source, missing-track, non-audio and decoder-setup failures;
        // errors inside decodeLoop arrive as their own AudioProcessException instead.
        if (!decodePath(srcFilePath, parsedFilePath, skipDuration, usefulDuration, null, null)) {
            throw new AudioProcessException("cannot decode " + srcFilePath);
        }
    }

    @Override
    public void decode(FileDescriptor srcFileFd, String parsedFilePath, long offset, long length) throws AudioProcessException {
        // offset and length select the byte range of the descriptor given to MediaExtractor; the
        // times use the same defaults as the path overload.
        decode(srcFileFd, parsedFilePath, 0, -1, offset, length);
    }

    @Override
    public void decode(FileDescriptor srcFileFd, String parsedFilePath, long skipDuration, long usefulDuration, long offset, long length) throws AudioProcessException {
        if (!decodeDescriptor(srcFileFd, parsedFilePath, skipDuration, usefulDuration, null, null, offset, length)) {
            throw new AudioProcessException("cannot decode " + srcFileFd);
        }
    }

    /**
     * Any setDataSource failure is logged and reported as false rather than thrown, so decode
     * turns it into a generic AudioProcessException.
     */
    private boolean decodePath(String srcFilePath, String parsedFilePath, long skipDuration, long usefulDuration, Handler handler, DecodeCallback decodeCallback) throws AudioProcessException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(srcFilePath);
        } catch (Exception e) {
            Logger.error(TAG, "设置解码音频文件路径错误", e);
            return false;
        }
        return decodeTrack(extractor, parsedFilePath, skipDuration, usefulDuration, null, null);
    }

    /**
     * Same as decodePath, but the extractor reads only the length bytes starting at offset in the
     * descriptor.
     */
    private boolean decodeDescriptor(FileDescriptor fd, String decodedPcmPath, long skipDuration, long usefulDuration, Handler handler, DecodeCallback decodeCallback, long offset, long length) throws AudioProcessException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(fd, offset, length);
        } catch (Exception e) {
            Logger.error(TAG, "设置解码音频文件路径错误", e);
            return false;
        }
        return decodeTrack(extractor, decodedPcmPath, skipDuration, usefulDuration, null, null);
    }


    private boolean decodeTrack(MediaExtractor extractor, String decodedPcmPath, long skipDuration, long usefulDuration, Handler handler, DecodeCallback decodeCallback) throws AudioProcessException {

        // 1. 获取音频轨道（核心：拿到原始音频格式）
        int audioTrack = selectAudioTrack(extractor);
        // -1 means no track has a MIME starting with "audio/"; otherwise selectAudioTrack has
        // already selected the track on the extractor.
        if (audioTrack < 0) {
            return false; // 没有音频轨道
        }
        MediaFormat format = extractor.getTrackFormat(audioTrack); // 获取第一个音频轨道的格式
        // Missing keys fall back to 44100 Hz, mono and 0 µs; a 0 duration together with
        // usefulDuration -1 leaves decodeLoop with no end offset and no progress until the end.
        sampleRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                : 44100;
        channelCount = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                : 1;
        durationUs = format.containsKey(MediaFormat.KEY_DURATION)
                ? format.getLong(MediaFormat.KEY_DURATION)
                : 0;
        String codecMime = format.containsKey(MediaFormat.KEY_MIME) ? format.getString(MediaFormat.KEY_MIME) : "";
        Logger.info(TAG, "歌曲信息 Track info: mime:" + codecMime + " 采样率sampleRate:" + sampleRate + " channels:" + channelCount + " duration:" + durationUs);

        // An empty MIME fails here too, because the fallback above is the empty string.
        if (TextUtils.isEmpty(codecMime) || !codecMime.startsWith("audio/")) {
            Logger.error(TAG, "解码文件不是音频文件 mime:" + codecMime);
            return false;
        }

        // The "audio/ffmpeg" MIME is rewritten to "audio/mpeg" for createDecoderByType and inside
        // the format passed to configure, so the two agree.
        if (codecMime.equals("audio/ffmpeg")) {
            codecMime = "audio/mpeg";
            format.setString(MediaFormat.KEY_MIME, codecMime);
        }

        // 4. 配置解码器（输入：原始格式）
        MediaCodec audioCodec = null;
        try {
            // No surface and no crypto are given, so output comes back as plain byte buffers that
            // decodeLoop copies.
            audioCodec = MediaCodec.createDecoderByType(codecMime);
            audioCodec.configure(format, null, null, 0);
        } catch (Exception e) {
            Logger.error(TAG, "解码器configure出错", e);
            return false;
        }

        // A negative usefulDuration is replaced by the track duration; downstream the value is
        // treated as an absolute end time in microseconds, not a length measured from
        // skipDuration.
        decodeLoop(extractor, audioCodec, decodedPcmPath, skipDuration, usefulDuration < 0 ? durationUs : usefulDuration, handler, decodeCallback);



        // Reaching here means decodeLoop finished without throwing, since its failures are
        // exceptions rather than a false return.
        return true;
    }

    private void decodeLoop(MediaExtractor extractor, MediaCodec audioCodec, String decodedPcmPath, long skipDuration, long usefulDuration, Handler handler, DecodeCallback decodeCallback) throws AudioProcessException {

        long startTime = System.currentTimeMillis();

        // -1 means no end limit; only a positive usefulDuration becomes the cut-off for input
        // samples.
        long endOffsetUs = -1;
        if (usefulDuration > 0) {
            endOffsetUs = usefulDuration;
        }
        // Opened before the codec starts and closed in the finally block below on every path.
        BufferedOutputStream bufferedOutputStream = FileStreams.newBufferedOutputStream(decodedPcmPath);

        // 获取原始每个采样位的字节数（如16-bit为2）
        try {
            // Queried before start(), so "bit-width" may be absent and give 0;
            // INFO_OUTPUT_FORMAT_CHANGED sets the field again later.
            MediaFormat format = audioCodec.getOutputFormat();
            int bitWidth = format.containsKey("bit-width")
                    ? format.getInteger("bit-width")
                    : 0;
            bytesPerSample = bitWidth / 8; // 转字节
        } catch (Exception ignored) {
        }

        // Reports the values known at this point; later format changes update the fields but do
        // not call this again.
        onAudioFormat(sampleRate, channelCount, bytesPerSample, durationUs);

        try {
            // 启动解码器
            audioCodec.start();
            // 获取输入输出缓冲区数组
            ByteBuffer[] codecInputBuffers = audioCodec.getInputBuffers();
            // Array-based buffer access: the output array has to be fetched again on
            // INFO_OUTPUT_BUFFERS_CHANGED, handled below.
            ByteBuffer[] codecOutputBuffers = audioCodec.getOutputBuffers();
            // 选中音频轨道（核心：必须选中才能读取音频数据）
            extractor.selectTrack(selectAudioTrack(extractor));
            // 跳转到指定起始时间（MediaExtractor.SEEK_TO_NEXT_SYNC：跳转到下一个关键帧）
            extractor.seekTo(skipDuration, MediaExtractor.SEEK_TO_NEXT_SYNC);

            // Reused for every dequeued output buffer; it carries that buffer's size, flags and
            // presentation time.
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean sawOutputEOS = false;
            boolean sawInputEOS = false;
            // Time of the last sample queued as input; this value, not the output buffer's own
            // time, drives the skip and end checks below.
            long presentationTimeUs = 0;
            // 核心解码循环：直到输出流EOS（结束）
            while (!sawOutputEOS) {
                // 每隔一秒更新一次计时起点
                long currentTime = System.currentTimeMillis();
                if (currentTime - startTime > 1000) {
                    startTime = currentTime;
                }
                // 尝试获取输入缓冲区（超时100us，非阻塞）
                int inputBufferIndex = audioCodec.dequeueInputBuffer(100);
                // The 100 µs timeouts keep the loop alternating between feeding input and draining
                // output instead of blocking on either side.
                if (inputBufferIndex >= 0) {
                    // 获取可用的输入缓冲区
                    ByteBuffer inputBuffer = codecInputBuffers[inputBufferIndex];
                    int offset = 0;
                    // 读取音频帧（自动从缓冲区头部填充）
                    int sampleSize = extractor.readSampleData(inputBuffer, offset);
                    // 判断是否到达音频流结尾
                    if (sampleSize < 0 || (endOffsetUs > 0 && extractor.getSampleTime() >= endOffsetUs)) {
                        // Input stops at the real end of stream or at the first sample at or past
                        // endOffsetUs; with an end of 10,000,000 µs, a sample at exactly
                        // 10,000,000 is read but queued with size 0.
                        sawInputEOS = true;
                        sampleSize = 0; // 标记结束
                    } else {
                        presentationTimeUs = extractor.getSampleTime();
                    }
                    // 提交数据到解码器输入队列
                    int inputFlag = sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;
                    // On EOS the buffer goes in empty with BUFFER_FLAG_END_OF_STREAM and the
                    // previous timestamp; the codec later returns an output buffer with the same
                    // flag, which ends the loop.
                    audioCodec.queueInputBuffer(inputBufferIndex, 0, sampleSize, presentationTimeUs, inputFlag);
                    // 未到结尾则继续读取下一帧
                    if (!sawInputEOS) {
                        extractor.advance();
                    }
                } else {
                    // A negative index, such as no free buffer within the timeout, is only logged;
                    // the loop then moves on to the output side.
                    Logger.error(TAG, "inputBufferIndex" + inputBufferIndex);
                }
                // 第二步：尝试获取输出缓冲区（处理解码后的PCM数据）
                int outputBufferIndex = audioCodec.dequeueOutputBuffer(info, 100);
                if (outputBufferIndex >= 0) {
                    // 获取解码后的PCM原始数据
                    byte[] outData = new byte[info.size];
                    ByteBuffer outputBuffer = codecOutputBuffers[outputBufferIndex];
                    // Reads from the buffer's current position; clear() then resets it before the
                    // buffer goes back to the codec.
                    outputBuffer.get(outData);
                    outputBuffer.clear();
                    // 释放输出缓冲区
                    audioCodec.releaseOutputBuffer(outputBufferIndex, false);
                    // 判断是否为输出流结束
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // The EOS flag can arrive together with data, and that data is still
                        // written below before the loop ends.
                        sawOutputEOS = true;
                    }
                    // 写入PCM文件（原始采样率、通道数、采样位）
                    if (outData.length > 0 && bufferedOutputStream != null) {
                        // Drops decoded bytes while the last queued input time is still before
                        // skipDuration; continue also bypasses the end check further down for this
                        // iteration.
                        if (presentationTimeUs < skipDuration) {
                            continue;
                        }

                        if (targetChannels > 0) {
                            // Uses the current channelCount and bytesPerSample; for channel pairs
                            // or sample sizes the converter does not handle, the bytes pass
                            // through unchanged.
                            outData = convertChannelsAndDepth(channelCount, targetChannels, bytesPerSample, outData);
                        }

                        // The same bytes go both to the file and to onDecodedData.
                        bufferedOutputStream.write(outData);
                        onDecodedData(outData, false);
                        // Example: with skip 0, end 10,000,000 us, a buffer at 5,000,000 us and
                        // progressScale 40, this gives 20. With a scale of 100 it gives 50.
                        // An unknown duration gives no progress until the end.
                        int temp = usefulDuration > skipDuration
                                ? (int) (progressScale * (info.presentationTimeUs - skipDuration) / (usefulDuration - skipDuration)) : progress;
                        // Listeners hear only changes, so many buffers within the same percent
                        // produce a single call.
                        if (temp != progress) {
                            progress = temp;
                            if (progressListener != null) progressListener.onProgress(progress);
                        }
                    }
                    // The final onDecodedData(null, true) goes out at the decoder's end, or once input
                    // passes the end offset.
                    if (sawOutputEOS || endOffsetUs > 0 && presentationTimeUs > endOffsetUs) {
                        // break exits straight away, so no further output buffer is dequeued after
                        // this point.
                        onDecodedData(null, true);
                        break;
                    }
                } else {
                    // 处理输出缓冲区状态变化
                    switch (outputBufferIndex) {
                        // The new rate, channels and bit-width apply to every later buffer and to
                        // the resample decision after the loop.
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            // 输出格式变化（如采样率调整），更新原始参数
                            MediaFormat newFormat = audioCodec.getOutputFormat();
                            sampleRate = newFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                                    ? newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                                    : sampleRate;
                            channelCount = newFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                                    ? newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                                    : channelCount;
                            int bitWidth = newFormat.containsKey("bit-width")
                                    ? newFormat.getInteger("bit-width")
                                    : 16;
                            bytesPerSample = bitWidth / 8;
                            //采样率与目标不同时，解码阶段只计 40% 的进度，其余留给重采样
                            if (sampleRate != targetSampleRate) {
                                progressScale = 40;
                            }
                            Logger.error(TAG, "MediaCodec.INFO_OUTPUT_FORMAT_CHANGED [AudioDecoder]output format has changed to " + audioCodec.getOutputFormat());
                            break;
                        // Fetches the array again; older indices would otherwise point into a
                        // stale buffer array.
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            // 输出缓冲区数组变化，重新获取
                            codecOutputBuffers = audioCodec.getOutputBuffers();
                            Logger.error(TAG, "MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED [AudioDecoder]output buffers have changed.");
                            break;
                        default:
                            // This includes INFO_TRY_AGAIN_LATER, returned when no output was
                            // ready within 100 µs; the loop simply goes round again.
                            Logger.error(TAG, "error:[AudioDecoder] dequeueOutputBuffer returned " + outputBufferIndex);
                            break;
                    }
                }
            }

            // The resampler reads the file, so everything decoded must be in it first.
            if (bufferedOutputStream != null) {
                bufferedOutputStream.flush();
            }
            //如果目标音频采样率不等于源文件采样率，进行重采样
            if (targetSampleRate > 0 && sampleRate != targetSampleRate) {
                // Runs once the decoded file is complete and rewrites it in place at
                // targetSampleRate, using the last rate the codec reported as the source rate.
                resampleFile(sampleRate, decodedPcmPath, targetSampleRate, targetChannels, bytesPerSample, bitDepth, new ProgressListener() {
                    @Override
                    public void onStageChanged(int stage) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onProgress(int percent) {
                        // Maps resampler percent into the range above the decode share: with
                        // progressScale 40 and percent 50, 40 + 50 * 60 / 100 = 70, and percent
                        // 100 gives 100.
                        int progressBase = 100 - progressScale;
                        int temp = progressScale + percent * progressBase / 100;
                        if (temp != progress) {
                            progress = temp;
                            if (progressListener != null) progressListener.onProgress(progress);
                        }
                    }
                });
            }

            Logger.info(TAG, "文件解码成功");
            // A successful decode ends with an explicit 100, even if the earlier stages stopped
            // short of it.
            if (progressListener != null) {
                progress = 100;
                progressListener.onProgress(progress);
            }
        } catch (Exception e) {
            // Any failure, including resampling I/O, is logged with its cause and rethrown as an
            // AudioProcessException that carries only a fixed message.
            Logger.error(TAG, "getDecodeData异常", e);
            throw new AudioProcessException("解码出错");
        } finally {
            Logger.info(TAG, "文件解码成功XXX");

            if (bufferedOutputStream != null) {
                try {
                    // On the error path the explicit flush above may not have run; closing writes
                    // out what is still buffered.
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    Logger.error(TAG, "关闭bufferedOutputStream异常", e);
                }
            }
            // 释放解码器资源
            if (audioCodec != null) {
                // The codec and the extractor handed in by decodePath or decodeDescriptor are both
                // released here, whether the loop succeeded or threw.
                audioCodec.stop();
                audioCodec.release();
            }
            // 释放提取器资源
            if (extractor != null) {
                extractor.release();
            }
        }
    }

    /**
     * Converts between 1 and 2 channels for 8-bit and 16-bit samples and keeps the sample size;
     * for example, 16-bit mono [L0,H0,L1,H1] becomes [L0,H0,L0,H0,L1,H1,L1,H1].
     */
    public static byte[] convertChannelsAndDepth(int originChannelCount, int targetChannelCount, int bytesPerSample, byte[] origin) {
        if (originChannelCount == targetChannelCount) return origin;
        switch (bytesPerSample) {
            case 1:
            // Case 1 falls through into this shared body, and the inner switches pick the byte
            // layout.
            case 2:

                int count = origin.length;
                byte[] bytes = null;
                switch (originChannelCount) {
                    case 1:
                        switch (targetChannelCount) {
                            case 2:
                                // The output is twice the input, because each sample is written
                                // once per channel.
                                bytes = new byte[count * 2];
                                switch (bytesPerSample) {
                                    case 2:
                                        for (int i = 0; i < count; i += bytesPerSample) {
                                            byte low1 = origin[i];
                                            byte high1 = origin[i + 1];

                                            // Input byte index i maps to output index 2*i, since
                                            // every 2-byte sample becomes a 4-byte stereo frame.
                                            int offset = i * 2;
                                            bytes[offset] = low1;
                                            bytes[offset + 1] = high1;
                                            bytes[offset + 2] = low1;
                                            bytes[offset + 3] = high1;
                                        }
                                        break;
                                    case 1:
                                        for (int i = 0; i < count; i++) {
                                            byte high = origin[i];

                                            int offset = i * 2;
                                            bytes[offset] = high;
                                            bytes[offset + 1] = high;
                                        }
                                        break;
                                }
                                return bytes;
                        }
                        break;
                    case 2:
                        switch (targetChannelCount) {
                            case 1:
                                switch (bytesPerSample) {
                                    case 2:
                                        // Half the input length; i walks output samples while
                                        // offset = 2*i walks input frames, so output bytes 2-3
                                        // come from input bytes 4-7.
                                        bytes = new byte[count / 2];
                                        for (int i = 0; i < bytes.length; i += bytesPerSample) {
                                            int offset = i * 2;
                                            byte low1 = origin[offset];
                                            byte high1 = origin[offset + 1];
                                            byte low2 = origin[offset + 2];
                                            byte high2 = origin[offset + 3];
                                            // Left and right are combined by
                                            // AudioConverter.mixStereoSample in the configured
                                            // byte order, while the mono-to-stereo path copies
                                            // bytes without regard to order.
                                            byte[] newBytes = AudioConverter.mixStereoSample(low1, high1, low2, high2, AudioConfig.IS_BIG_ENDIAN);
                                            bytes[i] = newBytes[0];
                                            bytes[i + 1] = newBytes[1];
                                        }
                                        break;
                                    case 1:
                                        bytes = new byte[count / 2];
                                        for (int i = 0; i < bytes.length; i += bytesPerSample) {
                                            int offset = i * 2;
                                            byte high1 = origin[offset];
                                            byte high2 = origin[offset + 1];
                                            // Signed average by arithmetic shift: 10 and 20 give
                                            // 15, while -3 and -4 give -7 >> 1 = -4, rounding
                                            // toward negative infinity.
                                            bytes[i] = (byte) (((short) high1 + (short) high2) >> 1);
                                        }
                                        break;
                                }
                                return bytes;
                        }
                        break;
                }
        }
        // Reached for any other channel pair or sample size, such as 0, 3 or 4 bytes; the caller
        // gets the input array back.
        return origin;
    }


    /**
     * 按声道数在 8-bit 与 16-bit 采样之间转换：1→2 时每个字节扩展为一个 16-bit 采样，2→1 时每个 16-bit 采样只保留高位字节
     */
    public static byte[] convertChannels(int originChannelCount, int targetChannelCount, byte[] origin) {
        if (originChannelCount == targetChannelCount) return origin;

        int count = origin.length;
        byte[] bytes = null;
        switch (originChannelCount) {
            case 1:
                switch (targetChannelCount) {
                    case 2:
                        // The output doubles in length, with one 16-bit sample for each input
                        // byte.
                        bytes = new byte[count * 2];
                        for (int i = 0; i < count; i++) {
                            byte high1 = origin[i];
                            // Multiplying by 256 makes the byte the high byte: 3 gives 768 and -2
                            // gives -512, written in AudioConfig.IS_BIG_ENDIAN order.
                            byte[] newBytes = AudioConverter.shortToBytes((short) (high1 * 256), AudioConfig.IS_BIG_ENDIAN);
                            int offset = i * 2;
                            bytes[offset] = newBytes[0];
                            bytes[offset + 1] = newBytes[1];
                        }
                        return bytes;
                }
                break;
            case 2:
                switch (targetChannelCount) {
                    case 1:
                        // Half the input length, with each two-byte group yielding one byte.
                        bytes = new byte[count / 2];
                        for (int i = 0; i < bytes.length; i++) {
                            int offset = i * 2;
                            byte low1 = origin[offset];
                            byte high1 = origin[offset + 1];
                            // Integer division truncates toward zero, so 1000 gives 3 and -1000
                            // gives -3.
                            bytes[i] = (byte) (AudioConverter.bytesToShort(low1, high1, AudioConfig.IS_BIG_ENDIAN) / 256);
                        }
                        return bytes;
                }
                break;
        }
        // Any other channel pair returns origin unchanged.
        return origin;
    }

    public static void resampleFile(int originSampleRate, String filePath, int targetSampleRate, int targetChannelCount, int bytesPerSample, int targetBitDepth, ProgressListener listener) throws IOException {
        // Resampled data goes to "<filePath>new" and then replaces filePath, so callers keep using
        // the same path.
        String tempFilePath = filePath + "new";
        File originFile = new File(filePath);

        FileInputStream fis = new FileInputStream(originFile);
        FileOutputStream fos = new FileOutputStream(new File(tempFilePath));
        // The writer receives both streams, the rates, the sample sizes, the input length and the
        // listener, and is not kept; the streams are closed as soon as it returns.
        new ResampleWriter(fis, fos, originSampleRate, targetSampleRate, bytesPerSample, targetBitDepth, targetChannelCount, originFile.length(), 0.0, 0, false, listener);
        fis.close();
        fos.close();

        // Runs only after both streams are closed, so the moved file is complete.
        FileStreams.moveFile(tempFilePath, filePath);
    }

    /**
     * 判断MediaFormat是否是音频格式
     */
    private static boolean isAudioFormat(MediaFormat format) {
        return getMime(format).startsWith("audio/");
    }

    /**
     * 获取MediaFormat的MIME类型
     */
    private static String getMime(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }

    // 选择媒体文件的第一个音频轨道
    private int selectAudioTrack(MediaExtractor extractor) {
        // Picks the lowest-index audio track and selects it on the extractor as a side effect;
        // decodeTrack and decodeLoop both call this and get the same index for the same extractor.
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (isAudioFormat(format)) {
                extractor.selectTrack(i);
                return i;
            }
        }
        // -1 tells decodeTrack that the source has no audio track.
        return -1;
    }

}
