/*
 * Re-times a video file by a speed factor and writes the result as an MPEG-4 file. export opens
 * one MediaExtractor on the input and a MediaMuxer on the output, and configureTracks registers
 * the video track and, when includeAudio is set, the audio track before the muxer starts. Video
 * samples are copied without re-encoding, and only their timestamps are rewritten to a fixed step.
 * Audio is decoded, passed through Sonic to change its tempo, re-encoded as the same MIME type and
 * muxed. Progress reaches the listener as roughly 0 to 20 during the video copy and from 20 upward
 * during the audio pass.
 */
package com.lordavia.shortvideoeditor.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.lordavia.core.service.Logger;
import com.lordavia.sonic.Sonic;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the state of one export: the extractor and muxer that export creates, the source indexes,
 * formats and durations that configureTracks fills in, and the muxer track indexes that both copy
 * loops write to.
 */
public class SpeedExporter {
    public static final int STATE_IDLE = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_DONE = 3;
    public static final int STATE_FAILED = 4;
    /**
     * Timeout for every dequeue call in transcodeAudio: 10000 µs is 10 ms per wait.
     */
    private static final long DEQUEUE_TIMEOUT_US = 10000;
    /**
     * Bit rate set on the audio encoder's output format: 131072 is 128 × 1024 bits per second.
     */
    private static final int AUDIO_BITRATE =131072;
    /**
     * Used as the encoder's AAC profile when the source audio format has no KEY_AAC_PROFILE; 2 is
     * the same value as MediaCodecInfo.CodecProfileLevel.AACObjectLC.
     */
    private static final int AAC_LC_PROFILE =2;

    private String videoMime;
    private String audioMime;
    /**
     * Either copied from the source audio format or set to AAC_LC_PROFILE, then put into the
     * encoder's output format.
     */
    private int aacProfile;
    MediaExtractor extractor; // 视频轨道的MediaExtractor
    MediaExtractor audioExtractor;  // 音频轨道的MediaExtractor
    MediaMuxer muxer;  //音视频混合器，用它将音视频数据混合成为一个MPEG
    long videoDurationUs;
    long audioDurationUs;
    /**
     * -1 until configureTracks adds the track to the muxer; transcodeAudio returns at once while
     * audioTrackIndex is still -1.
     */
    int videoTrackIndex = -1;
    int audioTrackIndex = -1;
    /**
     * Index into the extractor's tracks, not into the muxer; it stays 0 if no track of that kind
     * is found.
     */
    int videoSourceIndex = 0; //视轨的财道索引号
    int audioSourceIndex = 0; //音轨的音道索引号
    /**
     * Read from KEY_MAX_INPUT_SIZE; export sizes the single reusable buffer for every video sample
     * from it.
     */
    int maxVideoInputSize = 0; //视轨数据大小
    int maxAudioInputSize = 0;

    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private String inputPath, outputPath;
    private boolean includeAudio = true;
    private List<MediaCodec.BufferInfo> videoBufferInfos = new ArrayList<>();
    private List<MediaCodec.BufferInfo> audioBufferInfos = new ArrayList<>();
    private ProgressListener progressListener; //进度监听器

    /**
     * Only stores the path and listener; no file is opened until export is called.
     */
    public SpeedExporter(String videoPath, ProgressListener progressListener) throws IOException {
        this.inputPath = videoPath;
        this.progressListener = progressListener;
    }

    /**
     * Checks each extractor track by its MIME prefix and records the source index, MIME, format
     * and duration of video and audio tracks, adding them to the muxer. A lookup that fails for
     * one track is caught and logged, and the loop moves on to the next track. If several tracks
     * of one kind exist, each is added to the muxer and the fields keep the last one's values.
     */
    private void configureTracks(double ratioValue) {
        int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            try {
                MediaFormat mediaFormat = extractor.getTrackFormat(i);
                String trackType = mediaFormat.getString(MediaFormat.KEY_MIME);
                if (trackType.startsWith("video/")) {
                    //视轨
                    videoSourceIndex = i;
                    videoMime = trackType;
                    videoFormat = mediaFormat;
                    int width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                    int height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    maxVideoInputSize = mediaFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    videoDurationUs = mediaFormat.getLong(MediaFormat.KEY_DURATION);
                    int rotateDegree = 0;
                    // Rotation is written as 0 into the format that is passed to the muxer.
                    mediaFormat.setInteger(MediaFormat.KEY_ROTATION, rotateDegree);
                    // Scales the frame rate stated to the muxer by the speed, and the int cast
                    // truncates: 30 fps at speed 2 gives 60, and 25 fps at speed 1.5 gives 37.
                    // With no frame-rate key, 30 fps is used as the base.
                    if (ratioValue != 1) {
                        if (mediaFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                            Integer frameRate = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
                            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, (int) (frameRate*ratioValue));
                        } else {

                            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE,(int) (30*ratioValue));
                        }
                    }
                    // addTrack has to be called before muxer.start(), which export calls only
                    // after this method returns.
                    videoTrackIndex = muxer.addTrack(mediaFormat); //添加新轨道（视轨），并获取改轨道的索引号

                } else if (trackType.startsWith("audio/")) {
                    //音轨
                    audioMime = trackType;
                    if (mediaFormat.containsKey(MediaFormat.KEY_AAC_PROFILE)) {
                        aacProfile = mediaFormat.getInteger(MediaFormat.KEY_AAC_PROFILE);
                    } else {
                        aacProfile = AAC_LC_PROFILE;
                    }

                    audioDurationUs = mediaFormat.getLong(MediaFormat.KEY_DURATION);
                    audioSourceIndex = i;
                    audioFormat = mediaFormat;
                    // Audio is read through the same extractor object as video, so export must
                    // unselect the video track before the audio pass selects its own.
                    audioExtractor = extractor;
                    int audioSampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    int channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    maxAudioInputSize = mediaFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    // When includeAudio is false the audio track is never added, audioTrackIndex
                    // stays -1, and no audio is written.
                    if (includeAudio) {
                        audioTrackIndex = muxer.addTrack(mediaFormat);
                    }
                }

            } catch (Exception e) {
                Logger.d("init read error " + e.getMessage());
            }
        }
    }

    /**
     * The order of steps matters: open the extractor and muxer, add tracks, start the muxer, copy
     * video, transcode audio, then stop and release. Any IOException from opening the input or
     * output leaves the method before the muxer starts.
     */
    public void export(double speed, String outputPath) throws IOException {
        extractor = new MediaExtractor(); //创建视轨的MediaExtractor，并设置文件路径
        extractor.setDataSource(inputPath);
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4); //创建混合器，设置输出路径以MPEG_4的格式
        configureTracks(speed); //设置视轨和音轨
        // A path left over from an earlier export call is marked for deletion when the JVM exits
        // before the new output path is stored.
        if (this.outputPath != null) {
            new File(this.outputPath).deleteOnExit();
            this.outputPath = null;
        }
        this.outputPath = outputPath;

        ByteBuffer videoByteBuffer = ByteBuffer.allocate(maxVideoInputSize);
        // Started only after configureTracks, since the muxer takes no new tracks once started.
        muxer.start();

        //写入视频数据
        extractor.selectTrack(videoSourceIndex);
        long duration = videoDurationUs;
        // The interval returned by VideoProcessor.getSampleInterval is divided by the speed to
        // give a fixed timestamp step: 33333 µs at speed 2 becomes 16666 µs. The seek then moves
        // the extractor back to the first sync sample before copying starts.
        long sampleInterval = VideoProcessor.getSampleInterval(extractor, videoByteBuffer);
        long sampleTimeIncreaseTimeUs = (long) (sampleInterval / speed);
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // The first output sample is stamped 0, whatever its source time is.
        bufferInfo.presentationTimeUs = 0;
        int speedProgress = 0;
        while (true) {
            // A negative size means the track has no more samples, which ends the copy.
            int videoSampleSize = extractor.readSampleData(videoByteBuffer, 0);
            if (videoSampleSize < 0) {
                break;
            }
            int trackIndex = extractor.getSampleTrackIndex();
            // The source time is used only for progress; the output timestamp comes from the fixed
            // step.
            long lastPresentationTime = extractor.getSampleTime();

            int sampleFlag = extractor.getSampleFlags();
            // Flags and time are read before advance(), because both describe the current sample.
            extractor.advance();
            bufferInfo.offset = 0;
            bufferInfo.size = videoSampleSize;
            bufferInfo.flags = sampleFlag;
            Logger.info("videoInfo trackIndex:" + trackIndex + ";presentationTimeUs:" + bufferInfo.presentationTimeUs + ";sampleFlag:" + bufferInfo.flags+";sampleSize:" + bufferInfo.size);
            // The encoded bytes are written unchanged; only presentationTimeUs differs from the
            // source.
            muxer.writeSampleData(videoTrackIndex, videoByteBuffer, bufferInfo);
            // Gives 0 to 20 by position in the source: at 5 s of a 10 s video, 5000000 × 20 /
            // 10000000 = 10. The listener is called only when this integer changes.
            int progress = (int) (lastPresentationTime * 20 / duration);
            if (progress != speedProgress) {
                speedProgress = progress;
                if (progressListener != null) progressListener.onProgress(speedProgress);

            }

            long presentationTimeUs = bufferInfo.presentationTimeUs;
            // Each later sample is stamped with the previous stamp plus the step, so output times
            // are 0, step, 2 × step and so on.
            bufferInfo = new MediaCodec.BufferInfo();
            bufferInfo.presentationTimeUs = presentationTimeUs + sampleTimeIncreaseTimeUs;
        }
        // Unselected so that the audio pass, which reads from this same extractor, gets only audio
        // samples.
        extractor.unselectTrack(videoSourceIndex);

        if (includeAudio) {
            transcodeAudio(extractor, speed, progressListener);
        }
        // The muxer is stopped only after both tracks are written, and then the muxer and
        // extractor are released.
        muxer.stop();
        muxer.release();
        extractor.release();
        extractor = null;
    }

    public String getInputPath() {
        return inputPath;
    }
    //音频倍速混音
    private void transcodeAudio(MediaExtractor mediaExtractor, double speed, ProgressListener progressListener) throws IOException {
        // Returns with no audio written when no audio track was added or no encoder is found for
        // the source audio MIME.
        if (audioTrackIndex == -1) return;
        MediaCodecInfo mediaCodecInfo = findEncoderForType(audioMime);
        if (mediaCodecInfo == null) {
            Logger.d("Unable to find an appropriate codec for ");
            return;
        }
        progressListener.onProgress(20);
        long encodeProgress = 20;
        long duration = videoDurationUs;
        // Expected output length: 10 s of video at speed 2 gives 5 s. It is the denominator for
        // the 80-point audio progress range.
        duration = (long) (duration / speed);
        int audioSampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int audioChannelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // The encoder output keeps the source MIME, sample rate and channel count, and adds a
        // fixed bit rate and the chosen AAC profile.
        MediaFormat outputAudioFormat = MediaFormat.createAudioFormat(audioMime, audioSampleRate, audioChannelCount);
        outputAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE);
        outputAudioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);

        Sonic sonic = new Sonic(audioSampleRate, audioChannelCount); //创建Sonic对象，这是音频播放速度库的核心
        // Starts at 4096 bytes and is replaced with a larger array when Sonic has more bytes
        // ready.
        byte[] sonicOutputBuffer = new byte[4096];
        sonic.setSpeed((float) speed); //设置倍速
        MediaCodec encoder = createEncoder(mediaCodecInfo, outputAudioFormat); //根据音频格式创建编码器
        MediaCodec decoder = createDecoder(audioFormat); //根据音频格式创建解码器
        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers(); //得到解码器的输入缓冲区
        ByteBuffer[] decoderOutputBuffers = decoder.getOutputBuffers(); //得到解码器的输出缓冲区
        ByteBuffer[] encoderInputBuffers = encoder.getInputBuffers(); //得到编码器的输入缓冲区
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers(); //得到编码器的输出缓冲区
        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;
        boolean decoderEOS = false;
        MediaCodec.BufferInfo decoderBufferInfo = new MediaCodec.BufferInfo();  //从解码器得到的数据的信息（帧的开始位置和大小等信息）
        MediaCodec.BufferInfo encoderBufferInfo = new MediaCodec.BufferInfo();  //从编码器得到的数据的信息（帧的开始位置和大小等信息）
        int encoderOutputBufferIndex;
        long encoderInputAudioFrameCount = 0;
        int encoderInputBufferIndex;
        // 一个编码器输入缓冲区的16位PCM数据对应的时长（微秒）
        long sampleTimeIncreaseTime = encoderInputBuffers[0].limit() * 1000000L / (audioSampleRate * audioChannelCount * 2);
        ByteBuffer encoderInputBuf;
        // Index of a decoder output buffer still held; -1 means none. While one is held, no new
        // decoder output is dequeued.
        int pendingOutputBufferIndex = -1;
        int outSize;
        // Sonic output not yet queued to the encoder, kept in read mode (flipped); null when
        // empty.
        ByteBuffer sonicDataUnit = null;
        mediaExtractor.selectTrack(audioSourceIndex);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.presentationTimeUs = 0;
        // Rewinds the shared extractor so that audio samples are read from the start.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        // Each pass feeds the decoder at most one sample, takes at most one decoder output, moves
        // Sonic output toward the encoder, and drains at most one encoder output. The loop ends
        // only when the encoder emits end of stream.
        while (!sawOutputEOS) {
            if (!sawInputEOS) {
                // 从音频流中提取一段数据，输送到解码器用于解码
                int inputBufIndex = decoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);  //得到解码器的输入缓冲区的索引号
                if (inputBufIndex != -1) {
                    int sampleSize =
                            mediaExtractor.readSampleData(decoderInputBuffers[inputBufIndex], 0);  //从音频文件中读取数据并保存到解码器的输入缓冲区中
                    // Source timestamps are divided by the speed, so 1000000 µs at speed 2 becomes
                    // 500000 µs. The value is computed before the size check but used only when a
                    // sample was read.
                    long scaledPresentationTimeUs = (long) (mediaExtractor.getSampleTime() / speed);
                    if (sampleSize >= 0) {
                        decoder.queueInputBuffer(inputBufIndex, 0, sampleSize, scaledPresentationTimeUs, mediaExtractor.getSampleFlags()); // 将数利据传到解码器中
                        mediaExtractor.advance();
                    }
                    sawInputEOS = sampleSize < 0; //音频读取完毕时readSampleData()返回负数
                    if (sawInputEOS) { // 如果音频解析完，则在这个空的缓冲区加入终止标示
                        decoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                } else {
                    Logger.info("no audio decoder input buffer");
                }
            }

            // Because dequeuing is skipped while a buffer is held, at most one decoder output
            // buffer is held at a time.
            if (!decoderEOS && pendingOutputBufferIndex == -1) {
                // 从解码器取出一个输出缓冲区，暂存其索引以便交给Sonic处理
                outSize = decoder.dequeueOutputBuffer(decoderBufferInfo, DEQUEUE_TIMEOUT_US); //得到解码器的输出缓冲区的索引号
                if (outSize == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Logger.info("no audio decoder output buffer");
                } else if (outSize == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // The array must be fetched again after this signal, or later indexes would
                    // point into stale buffers.
                    decoderOutputBuffers = decoder.getOutputBuffers();
                } else if (outSize == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    decoder.getOutputFormat();
                } else {
                    ByteBuffer outBuf = decoderOutputBuffers[outSize];
                    // Codec config buffers are released at once and never reach Sonic.
                    if ((decoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Logger.info("audio decoder: codec config buffer");
                        decoder.releaseOutputBuffer(outSize, false);
                    } else {
                        // The buffer stays held, and decoderBufferInfo describes it, until its
                        // Sonic output has been passed on.
                        pendingOutputBufferIndex = outSize;
                    }
                }
            }

            if (pendingOutputBufferIndex != -1) {
                // decoderBufferInfo is set to null after its bytes go into Sonic, so later passes
                // that still hold the same buffer skip this block instead of feeding the data
                // twice.
                if (decoderBufferInfo != null) {
                    int sonicInputFlag = decoderBufferInfo.flags;
                    long sonicInputTime = decoderBufferInfo.presentationTimeUs;
                    int sonicInputSize = decoderBufferInfo.size;

                    if (sonicInputSize >= 0) {
                        // duplicate() lets position and limit be set without changing the codec's
                        // buffer. The bytes from offset to offset + size are copied into an array
                        // whose length equals size.
                        ByteBuffer sonicInputBuffer = decoderOutputBuffers[pendingOutputBufferIndex].duplicate(); // 得到解码器输出缓冲中的数据
                        sonicInputBuffer.position(decoderBufferInfo.offset);
                        sonicInputBuffer.limit(decoderBufferInfo.offset + sonicInputSize);
                        ByteBuffer temp = ByteBuffer.allocate(sonicInputBuffer.limit());
                        temp.put(sonicInputBuffer);
                        temp.flip();
                        byte[] sonicSampleBuffer = new byte[temp.remaining()];
                        temp.get(sonicSampleBuffer);

                        // A zero-size buffer, such as an empty end-of-stream buffer, adds nothing
                        // to Sonic but is still checked for the end flag below.
                        if (sonicInputSize > 0) {
                            sonic.putBytes(sonicSampleBuffer, sonicInputSize); // 将数据写入Sonic中
                        }
                        if ((decoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            sonic.flush();//到达终点后将缓冲剩下的数据强制输出
                            // Once set, this stops any further decoder dequeues.
                            decoderEOS = true;
                        }

                        decoderBufferInfo = null; //置空，避免重入循环
                    }
                }

                //将已经解码好的数据经Sonic处理后，保存到sonicDataUnit中
                int sonicOutputSize = sonic.availableBytes();
                if (sonicOutputSize > 0) {
                    // Grows to twice the bytes available: 5000 ready bytes against a 4096-byte
                    // array gives a new array of 10000 bytes.
                    if (sonicOutputBuffer.length < sonicOutputSize) {
                        sonicOutputBuffer = new byte[sonicOutputSize * 2];
                    }
                    sonic.receiveBytes(sonicOutputBuffer, sonicOutputSize);
                    // A new buffer is built each time, holding the unqueued remainder followed by
                    // the new bytes, and it is flipped for reading.
                    if (sonicDataUnit == null) {
                        sonicDataUnit = ByteBuffer.allocate(sonicOutputSize);
                        sonicDataUnit.put(sonicOutputBuffer, 0, sonicOutputSize);
                        sonicDataUnit.flip();
                    } else {
                        // 将不同数据片段组合起来，尽量填满编码器的缓冲区
                        ByteBuffer newSonicDataUnit =
                                ByteBuffer.allocate(sonicDataUnit.remaining() + sonicOutputSize);
                        newSonicDataUnit.put(sonicDataUnit);
                        newSonicDataUnit.put(sonicOutputBuffer, 0, sonicOutputSize);
                        newSonicDataUnit.flip();
                        sonicDataUnit = newSonicDataUnit;
                    }
                }

                // 数据不足一个编码器输入缓冲区时：若解码器已结束则送出剩余数据，
                // 然后释放解码器的输出缓冲区，将其索引置为-1，以便继续从解码器取数据
                if (sonicDataUnit != null && sonicDataUnit.remaining() < encoderInputBuffers[0].limit()) {
                    boolean releaseDecoderOutput = true;
                    if (decoderEOS) {
                        // At decoder end, the remainder is queued with the end flag. If no encoder
                        // input is free, the decoder buffer stays held and the next pass tries
                        // again.
                        encoderInputBufferIndex = encoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                        if (encoderInputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            // 编码器暂无空闲输入缓冲区，下次循环再送出剩余数据
                            releaseDecoderOutput = false;
                        } else {
                            encoderInputBuf = encoderInputBuffers[encoderInputBufferIndex];
                            outSize = sonicDataUnit.remaining();
                            byte[] encoderInputFrame = new byte[outSize];
                            sonicDataUnit.get(encoderInputFrame);
                            encoderInputBuf.position(0);
                            encoderInputBuf.put(encoderInputFrame);
                            encoder.queueInputBuffer(encoderInputBufferIndex, 0, outSize, encoderInputAudioFrameCount, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            encoderInputAudioFrameCount += sampleTimeIncreaseTime;
                        }
                    }
                    // Releases the held decoder buffer and copies the leftover bytes into a buffer
                    // of exactly their size; after an end-of-stream queue nothing is left, so
                    // sonicDataUnit becomes null.
                    if (releaseDecoderOutput) {
                        decoder.releaseOutputBuffer(pendingOutputBufferIndex, false);
                        decoderBufferInfo = new MediaCodec.BufferInfo();
                        if (sonicDataUnit.remaining() > 0) {
                            outSize = sonicDataUnit.remaining();
                            byte[] tmp = new byte[outSize];
                            sonicDataUnit.get(tmp);
                            sonicDataUnit = ByteBuffer.allocate(outSize);
                            sonicDataUnit.put(tmp);
                            sonicDataUnit.flip();
                        } else {
                            sonicDataUnit = null;
                        }
                        pendingOutputBufferIndex = -1;
                    }
                } else {
                    // Reached when Sonic has given nothing yet or has at least one full encoder
                    // buffer waiting.
                    encoderInputBufferIndex = encoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US); //从编码器的输入缓冲区列表中得到一个空闲的输入缓冲区，得到其索引
                    if (encoderInputBufferIndex != -1) {
                        encoderInputBuf = encoderInputBuffers[encoderInputBufferIndex];
                        // Checked against this buffer's own limit, which the branch above took
                        // from buffer 0.
                        if (sonicDataUnit == null ||
                                sonicDataUnit.remaining() < encoderInputBuf.limit()) {
                            if (sonicDataUnit == null) {
                                // Sonic gave nothing yet: the empty buffer goes back to the encoder,
                                // carrying end of stream once the decoder has ended.
                                encoder.queueInputBuffer(encoderInputBufferIndex, 0, 0, encoderInputAudioFrameCount, decoderEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                                // Releasing here lets the next pass dequeue new decoder output.
                                decoder.releaseOutputBuffer(pendingOutputBufferIndex, false);
                                decoderBufferInfo = new MediaCodec.BufferInfo();
                                pendingOutputBufferIndex = -1;
                            } else {
                                // At decoder end, a short remainder is queued with the end flag;
                                // before that, it is kept for later passes.
                                if (decoderEOS) {
                                    outSize = sonicDataUnit.remaining();
                                    byte[] encoderInputFrame = new byte[outSize];
                                    sonicDataUnit.get(encoderInputFrame);
                                    encoderInputBuf.position(0);
                                    encoderInputBuf.put(encoderInputFrame);
                                    encoder.queueInputBuffer(encoderInputBufferIndex, 0, outSize, encoderInputAudioFrameCount, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    encoderInputAudioFrameCount += sampleTimeIncreaseTime;
                                }
                                decoder.releaseOutputBuffer(pendingOutputBufferIndex, false);
                                decoderBufferInfo = new MediaCodec.BufferInfo();
                                if (sonicDataUnit.remaining() > 0) {
                                    outSize = sonicDataUnit.remaining();
                                    byte[] tmp = new byte[outSize];
                                    sonicDataUnit.get(tmp);
                                    sonicDataUnit = ByteBuffer.allocate(outSize);
                                    sonicDataUnit.put(tmp);
                                    sonicDataUnit.flip();
                                } else {
                                    sonicDataUnit = null;
                                }
                                pendingOutputBufferIndex = -1;
                            }
                        } else {
                            // Queues exactly one buffer's worth of bytes. The decoder buffer stays
                            // held, so later passes keep draining sonicDataUnit until less than a
                            // full buffer is left.
                            outSize = encoderInputBuf.limit(); //达到编码器输入缓冲区,将Sonic写入编码器
                            byte[] encoderInputFrame = new byte[outSize];
                            sonicDataUnit.get(encoderInputFrame);
                            encoderInputBuf.position(0);
                            encoderInputBuf.put(encoderInputFrame);
                            encoder.queueInputBuffer(encoderInputBufferIndex, 0, outSize, encoderInputAudioFrameCount, 0);
                            Logger.info("audioEncoder encoderInputBufferIndex:" + encoderInputBufferIndex + ";encodeCurrentTime:" + encoderInputAudioFrameCount);
                            // Maps output time to the range after 20: 2500000 µs of 5000000 µs
                            // gives 20 + 40 = 60. It is reported when it is at least the last
                            // reported value.
                            int progress = 20 + (int) ((encoderInputAudioFrameCount*80) / duration);
                            if (progress >= encodeProgress) {
                                if (progressListener != null) progressListener.onProgress(progress);
                                encodeProgress = progress;
                            }
                            encoderInputAudioFrameCount += sampleTimeIncreaseTime;
                        }
                    }
                }
            }
            //获取编码器的输出
            if (!sawOutputEOS) {
                // At most one encoder output is drained in each pass.
                encoderOutputBufferIndex = encoder.dequeueOutputBuffer(encoderBufferInfo, DEQUEUE_TIMEOUT_US);
                if (encoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Logger.info("no audio encoder output buffer");
                } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encoderOutputBuffers = encoder.getOutputBuffers();
                } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    encoder.getOutputFormat();
                } else {
                    ByteBuffer encoderOutputBuffer = encoderOutputBuffers[encoderOutputBufferIndex];
                    // Codec config output is released without being written to the muxer.
                    if ((encoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        encoder.releaseOutputBuffer(encoderOutputBufferIndex, false);
                    } else {
                        // Empty buffers, such as a bare end-of-stream buffer, are not written.
                        if (encoderBufferInfo.size != 0) {
                            muxer.writeSampleData(audioTrackIndex, encoderOutputBuffer, encoderBufferInfo);
                        }
                        if ((encoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            // Setting this ends the outer loop after the buffer is released.
                            sawOutputEOS = true;
                        }
                        encoder.releaseOutputBuffer(encoderOutputBufferIndex, false);
                    }
                }
            }
        }
        // Both codecs are stopped and released here, while export releases the muxer and the
        // extractor.
        encoder.stop();
        encoder.release();
        decoder.stop();
        decoder.release();
    }

    //遍历所有编解码器，返回第一个与指定MIME类型匹配的编码器
    private static MediaCodecInfo findEncoderForType(String mimeType) {
        // Matching ignores case. The first encoder that lists the MIME wins, and null is returned
        // when none does.
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            // 只要编码器，解码器就Pass
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    private MediaCodec createDecoder(MediaFormat mediaFormat) throws IOException {
        // Chosen by the MIME in the source format and configured with that format, with no surface
        // or crypto. It is started before return, so its buffers can be taken at once.
        MediaCodec decoder = MediaCodec.createDecoderByType(getMimeType(mediaFormat));
        decoder.configure(mediaFormat, null, null, 0);
        decoder.start();
        return decoder;
    }

    private static String getMimeType(MediaFormat mediaFormat) {
        return mediaFormat.getString(MediaFormat.KEY_MIME);
    }

    /**
     * 创建编码器
     */
    private MediaCodec createEncoder(MediaCodecInfo mediaCodecInfo, MediaFormat mediaFormat) throws IOException {
        // Created by the exact name found by findEncoderForType, so the codec that was matched is
        // the one used, and started before return.
        MediaCodec encoder = MediaCodec.createByCodecName(mediaCodecInfo.getName());
        encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        return encoder;
    }
}
