/*
 * Extracts the first audio track of a media file and writes it out as either a WAV file or an AAC
 * stream with a header built from per-frame sizes. convert decodes the track with MediaExtractor
 * and MediaCodec into a raw PCM temp file, then hands that file to writeWav or encodeToM4a. The
 * sample rate and channel count live in instance fields: convert sets them from the track format,
 * decodeToPcm updates them when the decoder reports its output format, and the writers read them
 * afterwards. Because of this, encodeToM4a and getBufferSize only see real values once convert has
 * run on the same instance. Static helpers pack and unpack 16-bit samples, scale them for an
 * optional fade, and mix two samples or a stereo pair.
 */
package com.lordavia.shortvideoeditor.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.util.Log;

import com.lordavia.R;
import com.lordavia.common.MyApp;
import com.lordavia.common.StorageDirs;
import com.lordavia.core.service.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Every convert call overwrites the format fields below, so one instance carries one conversion at
 * a time.
 */
public class AudioConverter {

    private static final String TAG = "g";
    /**
     * Each dequeue of a decoder or encoder input buffer, and each decoder output dequeue, waits up
     * to 10 ms before reporting that no buffer is free.
     */
    private static final int DEQUEUE_TIMEOUT_US = 10_000;
    /**
     * Only the starting value: convert and decodeToPcm replace it with the format's bit-width
     * divided by 8.
     */
    private static final int BYTES_PER_SAMPLE = 2;
    /**
     * getBufferSize rounds its sample count up to a multiple of this.
     */
    public static final int SAMPLES_PER_FRAME = 160;
    /**
     * encodeToM4a reads PCM in chunks of this many 16-bit samples per channel, for example 1024 *
     * 2 * 2 = 4096 bytes for stereo.
     */
    private static final int SAMPLES_PER_BUFFER = 1024;
    private static final int HEADER_LENGTH = 172;
    public static final int CHANNEL_LAYOUT = 7;
    /**
     * Stored by the four-argument and six-argument convert overloads.
     */
    private BitRate mBitRate;
    /**
     * Read from the input track format (44100 if absent), possibly replaced by the decoder's
     * output format, then used for the WAV header, the AAC encoder and getBufferSize.
     */
    private int mSampleRate;
    /**
     * Same lifecycle as mSampleRate; the default is 1 when the track format gives no channel
     * count.
     */
    private int mChannels;
    /**
     * Becomes 0 when the format has no "bit-width" key, since 0 / 8 is 0; in the shown code it is
     * only logged.
     */
    private int mBytesPerSample = BYTES_PER_SAMPLE;
    private String mOutputPath;
    private OutputFormat mOutputFormat;

    /**
     * Pairs a sample size in bytes with the matching AudioFormat encoding constant; getBufferSize
     * uses the 16-bit entry for both values.
     */
    public enum PcmFormat {
        /** 8 bit PCM audio. */
        PCM_8BIT(1, AudioFormat.ENCODING_PCM_8BIT),
        /** 16 bit PCM audio. */
        PCM_16BIT(2, AudioFormat.ENCODING_PCM_16BIT);

        private int sampleBytes;
        private int encoding;

        private PcmFormat(int sampleBytes, int encoding) {
            this.sampleBytes = sampleBytes;
            this.encoding = encoding;
        }

        /** Gets the size of each sample in bytes. */
        public int getSampleBytes() {
            return sampleBytes;
        }

        /** Gets the {@link AudioFormat} encoding for this. */
        public int getEncoding() {
            return encoding;
        }
    }

    /** All supported bitrates. */
    public enum BitRate {
        /**
         * Constant order goes from lowest to highest rate, so ordinal() grows with the rate.
         */
        CBR_128,
        CBR_160,
        CBR_192,
        CBR_256,
        CBR_320;

        /** Gets the bitrate represented by the enum in kbps. */
        public int getBitrateKbps() {
            // Every constant has its own case. The default branch exists because the compiler
            // requires a return on every path of a switch over an enum.
            switch (this) {
                case CBR_128: {
                    return 128;
                }
                case CBR_160: {
                    return 160;
                }
                case CBR_192: {
                    return 192;
                }
                case CBR_256: {
                    return 256;
                }
                case CBR_320: {
                    return 320;
                }
                default: {
                    return 128;
                }
            }
        }

        @Override
        public String toString() {
            switch (this) {
                case CBR_128: {
                    return "128(CBR)";
                }
                case CBR_160: {
                    return "160(CBR)";
                }
                case CBR_192: {
                    return "192(CBR)";
                }
                case CBR_256: {
                    return "256(CBR)";
                }
                case CBR_320: {
                    return "320(CBR)";
                }
                default: {
                    return "128(CBR)";
                }
            }
        }
    }


    /** All possible output formats supported. */
    public enum OutputFormat {
        /**
         * writeWav handles WAV and encodeToM4a handles M4A; convert writes nothing for any other
         * value.
         */
        M4A,
        WAV;

        /** Gets the extension name of the format, with a leading period. */
        public String getExtension() {
            // The ".mp3" default satisfies the compiler's need for a return; both constants have
            // their own case.
            switch (this) {
                case M4A: {
                    return ".m4a";
                }
                case WAV: {
                    return ".wav";
                }
                default: {
                    return ".mp3";
                }
            }
        }

        @Override
        public String toString() {
            // Looks up localized string resources, so it depends on MyApp's application context
            // being available when a format is shown.
            switch (this) {
                case M4A: {
                    return MyApp.getAppContext().getResources().getString(R.string.m4a);
                }
                case WAV: {
                    return MyApp.getAppContext().getResources().getString(R.string.wav);
                }
                default: {
                    return MyApp.getAppContext().getResources().getString(R.string.mp3);
                }
            }
        }

    }

    /**
     * The format fields stay at 0 until convert runs, apart from mBytesPerSample, which starts at
     * BYTES_PER_SAMPLE.
     */
    public AudioConverter() {
    }

    /**
     * Converts a video to the supplied output format, overwriting if necessary.
     *
     * @param inputPath The path of the input video.
     * @param outputPath The path to write the converted audio to.
     * @param outputFormat The output format of the audio.
     * @throws Exception When an error occurs during conversion.
     */
    public void convert(String inputPath,
                        String outputPath,
                        OutputFormat outputFormat) throws Exception {
        // Uses CBR_128 as the bit rate option.
        convert(inputPath, outputPath, outputFormat, BitRate.CBR_128);
    }

    /**
     * Converts a video to the supplied output format with the given bit rate option,
     * overwriting if necessary.
     *
     * @param inputPath The path of the input video.
     * @param outputPath The path to write the converted audio to.
     * @param outputFormat The output format of the audio.
     * @param bitRate The bit rate option kept by the converter.
     * @throws Exception When an error occurs during conversion.
     */
    public void convert(String inputPath, String outputPath, OutputFormat outputFormat, BitRate bitRate)
            throws Exception {
        // An endMs of -1 makes decodeToPcm ignore the end bound, so the track is decoded to its
        // last sample.
        convert(inputPath, outputPath, outputFormat, bitRate, -1, -1);
    }

    /**
     * Converts the given time range of a video to the supplied output format, overwriting if necessary.
     *
     * @param inputPath The path of the input video.
     * @param outputPath The path to write the converted audio to.
     * @param outputFormat The output format of the audio.
     * @param bitRate The bit rate option kept by the converter.
     * @param startMs The start of the range in milliseconds.
     * @param endMs The end of the range in milliseconds.
     * @throws Exception When an error occurs during conversion.
     */
    public void convert(String inputPath, String outputPath, AudioConverter.OutputFormat outputFormat, AudioConverter.BitRate bitRate, int startMs, int endMs) throws Exception {
        // Stored before any work so the writers called later can read the output path and format
        // from the instance.
        mOutputPath = outputPath;
        mOutputFormat = outputFormat;
        mBitRate = bitRate;
        // Only set by a failure while releasing the extractor, so that failure is rethrown after
        // cleanup.
        Exception exception = null;
        MediaExtractor audioExtractor = null;

        try {
            audioExtractor = new MediaExtractor();
            audioExtractor.setDataSource(inputPath);
            // Picks the first track whose MIME starts with "audio/" and also selects it, so
            // readSampleData returns only that track's samples.
            int audioInputTrack = selectAudioTrack(audioExtractor);
            MediaFormat inputFormat = audioExtractor.getTrackFormat(audioInputTrack);
            // Falls back to 44100 Hz and 1 channel when the container leaves these keys out; the
            // decoder may later report different values.
            mSampleRate = inputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;//设置默认值
            mChannels = inputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;//设置默认值
            // For a 16-bit track this gives 16 / 8 = 2 bytes per sample; with no key it gives 0.
            int bitWidth = inputFormat.containsKey("bit-width") ? inputFormat.getInteger("bit-width") : 0;
            mBytesPerSample = bitWidth / 8;
            Logger.log("videoToAudio mSampleRate:" + mSampleRate + ",mChannels:" + mChannels + " ,mByteNumber:" + mBytesPerSample);
            // Without a MIME key the string is empty, which fails the audio check below.
            String mime = inputFormat.containsKey(MediaFormat.KEY_MIME) ? inputFormat.getString(MediaFormat.KEY_MIME) : "";
            if (!TextUtils.isEmpty(mime) && mime.startsWith("audio/")) {
                // The MIME is rewritten on the same format object before createDecoder reads it,
                // so the decoder is created for "audio/mpeg".
                if (mime.equals("audio/ffmpeg")) {
                    inputFormat.setString(MediaFormat.KEY_MIME, "audio/mpeg");
                }
            } else {
                // Returns without writing any output; the finally block still releases the
                // extractor.
                Log.w("AndroidDecoder", "解码文件不是音频文件 mime:" + mime);
                return;
            }
            // The decoder comes back already configured and started; it is stopped and released
            // right after decoding.
            MediaCodec audioDecorder = createDecoder(inputFormat);
            File outputFile = new File(mOutputPath);
            // The PCM temp file reuses the output file's name inside the audio temp directory, so
            // two conversions to the same name share one temp path.
            File pcmTempFile = new File(StorageDirs.getAudioTempDir(MyApp.getAppContext()), outputFile.getName());
            decodeToPcm(audioExtractor, audioDecorder, pcmTempFile, startMs, endMs);
            audioDecorder.stop();
            audioDecorder.release();
            Logger.log("pcmTempFile.length():" + pcmTempFile.length());
            // By this point decodeToPcm may have updated mSampleRate and mChannels from the
            // decoder's output format, and both writers use those values.
            switch (mOutputFormat) {
                case M4A: {
                    encodeToM4a(outputFile, pcmTempFile, false);
                    break;
                }
                case WAV: {
                    writeWav(outputFile, pcmTempFile, false);
                    break;
                }
                default: {
                    break;
                }
            }
            // Deletion is only scheduled for when the virtual machine exits; both writers schedule
            // it as well.
            pcmTempFile.deleteOnExit();
        } finally {
            // If release throws, that exception is thrown from finally, and it replaces any
            // exception already leaving the try block.
            if (audioExtractor != null) {
                try {
                    audioExtractor.release();
                } catch (Exception e) {
                    Log.e(TAG, "error while releasing audioExtractor", e);
                    exception = e;
                }
            }
            if (exception != null) {
                throw exception;
            }
        }

    }

    /**
     * Decodes from startMs until a sample lies past endMs (a negative endMs sets no end) or the
     * track ends, writing the raw decoder output to outFile.
     */
    private void decodeToPcm(MediaExtractor audioExtractor, MediaCodec decoder, File outFile, int startMs, int endMs) throws IOException {
        // The legacy buffer arrays are indexed by the index that dequeueInputBuffer and
        // dequeueOutputBuffer return.
        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
        ByteBuffer[] decoderOutputBuffers = decoder.getOutputBuffers();
        MediaCodec.BufferInfo decoderOutputBufferInfo = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        // Seeks to the sync sample at or before startMs, so the PCM can begin slightly early.
        // startMs * 1000 is computed in int, so it stays exact only up to 2,147,483 ms.
        audioExtractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        FileOutputStream outputStream = null;
        FileChannel outFileChanel = null;
        boolean outputDone = false;
        boolean inputDone = false;
        try {
            outputStream = new FileOutputStream(outFile);
            outFileChanel = outputStream.getChannel();
            // Input is fed as long as input buffers come free. Output is drained only when no
            // input buffer is free within the timeout, the end bound was hit, or input is
            // finished.
            while (!outputDone) {
                if (!inputDone) {
                    int inputBufIndex = decoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                    // Any index other than INFO_TRY_AGAIN_LATER is taken as a usable input buffer.
                    if (inputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
                        // At the end of the track readSampleData returns a negative size and
                        // getSampleTime returns -1, so the end-time test below stays false and the
                        // end-of-track branch runs instead.
                        int chunkSize = audioExtractor.readSampleData(inputBuf, 0);
                        long presentationTimeUs = audioExtractor.getSampleTime();
                        // With endMs 3000, the first sample timed after 3,000,000 us ends input.
                        // That sample was read into the buffer but is queued with size 0, so it is
                        // dropped.
                        if (endMs >= 0 && presentationTimeUs > endMs * 1000) {//到达结束时间，结束输入
                            decoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            if (chunkSize >= 0) {
                                int offset = 0;
                                int size = chunkSize;
                                int flags = audioExtractor.getSampleFlags();
                                long presentationTime = presentationTimeUs;
                                decoder.queueInputBuffer(inputBufIndex, offset, size, presentationTime, flags);
                                // The extractor advances only after a sample is queued, so no
                                // sample is skipped or read twice.
                                audioExtractor.advance();
                            }
                            // No sample left: the end goes on this still empty buffer.
                            inputDone = chunkSize < 0;
                            if (inputDone) {
                                decoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            }
                            // keep feeding input before draining output
                            continue;
                        }
                    }
                }
                // The same BufferInfo is refilled on every dequeue, so its flags always describe
                // the latest output buffer.
                int outputBufIndex = decoder.dequeueOutputBuffer(decoderOutputBufferInfo, DEQUEUE_TIMEOUT_US);
                if (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // The array is refreshed because the codec may have replaced its output
                        // buffers, which would make the old indices point at stale buffers.
                        decoderOutputBuffers = decoder.getOutputBuffers();
                    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // These values describe the PCM the decoder actually emits, which is what
                        // the WAV header and the AAC encoder must match. A missing bit-width sets
                        // mBytesPerSample to 0 again.
                        MediaFormat newFormat = decoder.getOutputFormat();
                        mSampleRate = newFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) : mSampleRate;
                        mChannels = newFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : mChannels;
                        int newBitWidth = newFormat.containsKey("bit-width") ? newFormat.getInteger("bit-width") : 0;
                        mBytesPerSample = newBitWidth / 8;
                        Logger.log("convert mSampleRate:" + mSampleRate + ",mChannels:" + mChannels + " ,mByteNumber:" + mBytesPerSample);
                    } else if ((decoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // ignored
                        decoder.releaseOutputBuffer(outputBufIndex, false);
                    } else {
                        ByteBuffer outBuf = decoderOutputBuffers[outputBufIndex];
                        // Position and limit cut the buffer down to the valid bytes [offset,
                        // offset + size), so only decoded samples reach the file.
                        outBuf.position(decoderOutputBufferInfo.offset);
                        outBuf.limit(decoderOutputBufferInfo.offset + decoderOutputBufferInfo.size);
                        outFileChanel.write(outBuf);
                        decoder.releaseOutputBuffer(outputBufIndex, false);
                        // An end-of-stream buffer may still carry samples, which are written
                        // first; only this flag ends the loop, not inputDone.
                        if ((decoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            outputDone = true;
                        }
                    }
                }
            }
        } finally {
            // Each close step runs even if an earlier one failed. Only the last failure is kept
            // and thrown, after all the others have run.
            IOException closeEx = null;
            if (outFileChanel != null) {
                try {
                    outFileChanel.close();
                } catch (IOException e) {
                    closeEx = e;
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.flush();
                } catch (IOException e) {
                    closeEx = e;
                }
                try {
                    outputStream.close();
                } catch (IOException e) {
                    closeEx = e;
                }
            }

            if (closeEx != null) {
                throw closeEx;
            }
        }
    }

    /**
     * Fills the first 7 bytes of ostream, so the array must hold at least that many. The profile,
     * rate and channel values are fixed, and only the packet length varies.
     */
    private void writeAdtsHeader(byte[] ostream, int packetLen) {
        int profile = 2;  //AAC LC
        int freqIdx = 4;  //44.1KHz
        int chanCfg = 2;  //CPE

        // fill in ADTS data
        ostream[0] = (byte) 0xFF;
        ostream[1] = (byte) 0xF9;
        // With profile 2, freqIdx 4 and chanCfg 2 this byte is (1 << 6) + (4 << 2) + 0 = 80.
        ostream[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
        // The packet length is spread over bytes 3 to 5 as 2, 8 and 3 bits. For packetLen 300 this
        // gives byte 3 = 128, byte 4 = 37 and byte 5 = (4 << 5) + 31 = 159.
        ostream[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
        ostream[4] = (byte) ((packetLen & 0x7FF) >> 3);
        ostream[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        ostream[6] = (byte) 0xFC;
    }

    /**
     * A track counts as audio purely by its MIME prefix, for example "audio/mp4a-latm".
     */
    private static boolean isAudioFormat(MediaFormat format) {
        return getMimeType(format).startsWith("audio/");
    }

    private static String getMimeType(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }

    /**
     * Returns the first audio track in track order, or -1 when the container has none.
     */
    private int selectAudioTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (isAudioFormat(format)) {
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Passing no surface, no crypto and flags 0 configures a decoder. The codec is already started
     * on return, and the caller must stop and release it.
     */
    private MediaCodec createDecoder(MediaFormat inputFormat) throws IOException {
        MediaCodec decoder = MediaCodec.createDecoderByType(getMimeType(inputFormat));
        decoder.configure(inputFormat, null, null, 0);
        decoder.start();
        return decoder;
    }

    // 这个方法扩展功能，淡入淡出、在这个方法里面进行，先把视频的音频提取出来，进行淡入淡出之后，再一同进行wav或者aac转换
    private void writeWav(File outputFile, File inputFile, boolean fade) throws IOException {

        // mBuffer first carries the header and is then reused for every PCM chunk.
        ByteBuffer mBuffer = null;
        FileOutputStream os = null;
        FileInputStream is = null;
        FileChannel fromChannel = null;
        FileChannel outputChannel = null;
        try {

            os = new FileOutputStream(outputFile);
            is = new FileInputStream(inputFile);
            fromChannel = is.getChannel();
            outputChannel = os.getChannel();
            // The whole PCM length is known up front because decodeToPcm has finished writing the
            // file before this runs.
            long fileSize = fromChannel.size();
            // Counts frames, assuming 16-bit samples: a 4,000,000-byte stereo file gives 4,000,000
            // / 4 = 1,000,000.
            int pcmLength = (int) (fileSize / (mChannels * 2));
            // Holds one second of 16-bit audio, for example 44100 * 2 * 2 = 176,400 bytes for
            // stereo, and the header must fit in it too.
            mBuffer = ByteBuffer.allocate(mSampleRate * mChannels * 2);
            byte[] buffBytes = new byte[mSampleRate * mChannels * 2];
            mBuffer.put(WavHeaderWriter.build(mSampleRate, mChannels, pcmLength));
            // Flipping limits the write to the header bytes just put.
            mBuffer.flip();

            outputChannel.write(mBuffer);
            long decodeLength = 0;

            // Fade span in bytes, rate * channels * 4, which is two seconds of 16-bit audio; for
            // 44100 Hz stereo that is 352,800 bytes.
            long totalNum = (mSampleRate * 2 * 2 * mChannels);//计算淡入淡出数值1s
            // Files shorter than two spans get a span of a quarter of the file (100,000 bytes
            // gives 25,000), so the fade-in and fade-out regions cannot overlap.
            if (fileSize < totalNum * 2) {
                totalNum = (int) fileSize / 4;
            }
            // Byte offset in the PCM where the fade-out region begins.
            long decodeMax = fileSize - totalNum;
            // Index 0 counts faded-in samples and index 1 counts faded-out samples. They are kept
            // in an array so applyFade can advance them across chunks.
            int[] currentNum = {0, 0};//值默认为当前处理数据索引
            while (true) {
                mBuffer.clear();
                // Reads up to one buffer's worth and returns -1 only at end of file.
                final int amountRead = fromChannel.read(mBuffer);
                if (amountRead == -1) {
                    break;
                }
                mBuffer.flip();
                // Only the last, partial read gets a smaller array, so later writes match the
                // bytes actually read.
                if (mBuffer.remaining() < buffBytes.length) {
                    buffBytes = new byte[mBuffer.remaining()];
                    mBuffer.get(buffBytes);
                } else {
                    mBuffer.get(buffBytes);
                }

                // thisLength and decodeLength bound the chunk's byte range [thisLength,
                // decodeLength) within the PCM file.
                long thisLength = 0;
                thisLength = decodeLength;
                decodeLength += buffBytes.length;
                // convert passes false, so on that path the PCM bytes are copied unchanged after
                // the header.
                if (fade) {
                    buffBytes = applyFade(thisLength, decodeLength, decodeMax, currentNum, (int) totalNum, buffBytes);
                }

                // The buffer is reused for output, and the chunk never exceeds its capacity.
                mBuffer.clear();
                mBuffer.put(buffBytes);
                mBuffer.flip();
                outputChannel.write(mBuffer);
            }
        } finally {
            // Cleanup runs even on failure, and only the last close failure is rethrown after
            // every step has run.
            IOException closeEx = null;
            if (os != null) {
                try {
                    os.flush();
                } catch (IOException e) {
                    closeEx = e;
                }
                try {
                    os.close();
                } catch (IOException e) {
                    closeEx = e;
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    closeEx = e;
                }
            }
            if (fromChannel != null) {
                try {
                    fromChannel.close();
                } catch (IOException e) {
                    closeEx = e;
                }
            }
            if (outputChannel != null) {
                try {
                    outputChannel.close();
                } catch (IOException e) {
                    closeEx = e;
                }
            }
            if (mBuffer != null) {
                mBuffer.clear();
                mBuffer = null;
            }
            // The PCM input is scheduled for deletion whether or not writing succeeded.
            inputFile.deleteOnExit();
            if (closeEx != null) {
                throw closeEx;
            }
        }
    }

    /**
     * Scales 16-bit samples in the chunk spanning bytes [thisLength, decodeLength). Chunks
     * starting inside the first totalNum bytes take the fade-in branch; all others go to the
     * fade-out checks against decodeMax.
     */
    private byte[] applyFade(long thisLength, long decodeLength, long decodeMax, int[] currentNum, int totalNum, byte[] buffBytes) {
        byte[] processed;
        // The whole chunk takes the fade-in path whenever it starts before totalNum, even if it
        // extends past it.
        if (thisLength < totalNum) {//淡入
            byte[] fadeIn;
            // A chunk longer than the fade span has only totalNum of its bytes scaled; a shorter
            // chunk is scaled whole.
            if (buffBytes.length > totalNum) {
                fadeIn = new byte[totalNum];
                System.arraycopy(buffBytes, buffBytes.length - totalNum, fadeIn, 0, totalNum);
            } else {
                fadeIn = buffBytes;
            }
            // Samples are read in the device's native byte order, which is taken to be the order
            // of the decoded PCM.
            Short[] audioShort = bytesToShorts(fadeIn, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
            short[] processShort = new short[audioShort.length];
            for (int i = 0; i < audioShort.length; i++) {
                // Gain rises linearly from 0.1 at the first sample to 1.0 after totalNum / 2
                // samples. With totalNum 352,800, sample 88,200 gets 0.1 + 0.9 * 0.5 = 0.55.
                float f = 1.0f * currentNum[0] * 0.9f / (totalNum / 2) + 0.1f;
                // The cast truncates toward zero after scaling.
                processShort[i] = (short) (audioShort[i] * f);
                currentNum[0]++;
            }
            processed = shortsToBytes(processShort, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
            // A shorter processed array is copied over the front of the chunk, and the rest of the
            // chunk stays unscaled.
            if (processed.length != buffBytes.length) {
                System.arraycopy(processed, 0, buffBytes, 0, processed.length);
                return buffBytes;
            }
        } else {//淡出
            byte[] fadeOut;
            // Three cases: a chunk starting at or after decodeMax is faded, a chunk ending by
            // decodeMax is left untouched, and a chunk straddling decodeMax has only its tail
            // faded.
            if (thisLength >= decodeMax) {
                if (buffBytes.length > totalNum) {
                    fadeOut = new byte[totalNum];
                    System.arraycopy(buffBytes, buffBytes.length - totalNum, fadeOut, 0, totalNum);
                } else {
                    fadeOut = buffBytes;
                }
            } else if (decodeLength <= decodeMax) {
                fadeOut = null;
            } else {
                // 计算淡出节点
                int fadeNum = (int) (decodeLength - decodeMax);
                if (buffBytes.length > fadeNum) {
                    fadeOut = new byte[fadeNum];
                    System.arraycopy(buffBytes, buffBytes.length - fadeNum, fadeOut, 0, fadeNum);
                } else {
                    fadeOut = buffBytes;
                }
            }
            if (fadeOut == null) {
                return buffBytes;
            }
            Short[] audioShort = bytesToShorts(fadeOut, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
            short[] processShort = new short[audioShort.length];
            for (int i = 0; i < audioShort.length; i++) {
                // Gain falls linearly from 1.0 by totalNum / 2 samples and is floored at 0.1. At
                // half that count it is 0.5.
                float f = 1.0f * currentNum[1] / (totalNum / 2);
                f = 1.0f - f;
                if (f < 0.1) {
                    f = 0.1f;
                }
                processShort[i] = (short) (audioShort[i] * f);
                currentNum[1]++;
            }
            processed = shortsToBytes(processShort, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
            // A shorter processed array replaces the tail of the chunk, which is where the
            // fade-out samples were taken from.
            if (processed.length != buffBytes.length) {
                System.arraycopy(processed, 0, buffBytes, buffBytes.length - processed.length, processed.length);
                return buffBytes;
            }
        }
        // When the lengths match, the processed bytes replace the chunk outright.
        return processed;
    }

    /**
     * Public, yet it reads mSampleRate and mChannels, so convert must have set them on this
     * instance. Encoding finishes completely before anything is written to the output.
     */
    public void encodeToM4a(File outputFile, File inputFile, boolean fade) throws IOException {

        // The bit rate is 64 kbps per channel, so stereo encodes at 128,000 bps.
        int bitRate = 64000 * mChannels;//设置声道所用的码率
        MediaCodec codec = null;
        FileOutputStream tempoS = null;
        FileInputStream is = null;
        FileInputStream tempoIs = null;
        FileChannel channel = null;
        FileChannel tempochannel = null;
        FileChannel tempoInChannel = null;
        FileChannel fromChannel = null;
        FileOutputStream os = null;
        MediaFormat format = null;
        ByteBuffer mBuffer = null;
        IOException closeEx = null;

        final String outAudioMimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
        // The encoder is created and started before the try block; later the loop stops it and
        // clears the reference when end of stream arrives.
        codec = MediaCodec.createEncoderByType(outAudioMimeType);
        format = MediaFormat.createAudioFormat(outAudioMimeType, mSampleRate, mChannels);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        ByteBuffer[] codecInputBuffers;
        ByteBuffer[] codecOutputBuffers;
        MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();
        codecInputBuffers = codec.getInputBuffers();
        codecOutputBuffers = codec.getOutputBuffers();

        try {
            os = new FileOutputStream(outputFile);
            fromChannel = os.getChannel();
            boolean allInputExtracted = false;
            boolean outputDone = false;
            // A chunk read waits until an input buffer takes it, and is queued once.
            boolean chunkReady = false;
            // The temp file holds the encoded frames with no header, next to their sizes in
            // pesSize.
            final String tempoPath = StorageDirs.getRecordTempDir(MyApp.getAppContext()) + File.separator + outputFile.getName() + ".temp";
            tempoS = new FileOutputStream(tempoPath);
            List<Integer> pesSize = new ArrayList<>();
            tempochannel = tempoS.getChannel();

            is = new FileInputStream(inputFile);
            channel = is.getChannel();
            // 1024 samples per channel of 16-bit PCM: 4096 bytes for stereo and 2048 for mono.
            int bufferLength = SAMPLES_PER_BUFFER * mChannels * 2;

            long fileSize = channel.size();
            int inputChunkLength = bufferLength;
            byte[] inputChunk = new byte[inputChunkLength];
            mBuffer = ByteBuffer.allocate(inputChunkLength);
            // Same fade span and fade-out start as in writeWav, so both writers fade the same
            // bytes.
            long totalNum = (mSampleRate * 2 * 2 * mChannels);//计算淡入淡出数值1s
            if (fileSize < totalNum * 2) {
                totalNum = (int) fileSize / 4;
            }
            long decodeMax = fileSize - totalNum;
            int[] currentNum = {0, 0};//值默认为当前处理数据索引
            long decodeLength = 0;
            while (!outputDone) {

                // A new chunk is read only after the previous one has been queued.
                if (!allInputExtracted && !chunkReady) {
                    mBuffer.clear();
                    final int amountRead = channel.read(mBuffer);
                    if (amountRead == -1) {
                        // If no input buffer frees up in time, allInputExtracted stays false and
                        // the read hits end of file again on the next pass, which retries the
                        // end-of-stream signal.
                        final int inputBufIndex = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                        if (inputBufIndex >= 0) {
                            codec.queueInputBuffer(inputBufIndex, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            allInputExtracted = true;
                        }
                    } else {
                        long thisLength = 0;
                        mBuffer.flip();
                        if (mBuffer.remaining() < inputChunk.length) {
                            inputChunk = new byte[mBuffer.remaining()];
                            mBuffer.get(inputChunk);
                        } else {
                            mBuffer.get(inputChunk);
                        }
                        thisLength = decodeLength;
                        decodeLength += inputChunk.length;
                        if (fade) {
                            inputChunk = applyFade(thisLength, decodeLength, decodeMax, currentNum, (int) totalNum, inputChunk);
                        }
                        mBuffer.clear();
                        mBuffer.put(inputChunk);
                        mBuffer.flip();
                        chunkReady = true;
                    }
                }
                // An input buffer is requested only when a chunk is waiting; -1 skips straight to
                // draining output.
                final int chunkBufIndex = chunkReady ? codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US) : -1;
                if (chunkBufIndex >= 0) {
                    codecInputBuffers[chunkBufIndex].clear();
                    // A chunk larger than the codec buffer is not queued, and the loop starts over
                    // with chunkReady still set.
                    if (inputChunk.length > codecInputBuffers[chunkBufIndex].remaining()) {
                        continue;
                    }
                    codecInputBuffers[chunkBufIndex].put(inputChunk);
                    // Each chunk is queued with presentation time 0 and no flags.
                    codec.queueInputBuffer(chunkBufIndex, 0, inputChunk.length, 0, 0);
                    chunkReady = false;
                }
                // Output is polled with a 100 us wait, far shorter than the input timeout.
                final int outputBufIndex = codec.dequeueOutputBuffer(outBuffInfo, 100L);
                if (outputBufIndex >= 0) {
                    // pesSize must stay in the same order as the frames written to the temp file,
                    // because the header is built from these per-frame sizes. The codec config is
                    // no frame: the header carries it.
                    if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        codec.releaseOutputBuffer(outputBufIndex, false);
                    } else if (outBuffInfo.size > 0 && outBuffInfo.presentationTimeUs >= 0) {
                        pesSize.add(outBuffInfo.size);
                        final byte[] array = new byte[outBuffInfo.size];
                        // The frame is copied out before release, because the codec may reuse the
                        // buffer once it is released.
                        codecOutputBuffers[outputBufIndex].get(array, 0, outBuffInfo.size);
                        codecOutputBuffers[outputBufIndex].clear();
                        codec.releaseOutputBuffer(outputBufIndex, false);
                        ByteBuffer outBuffer = ByteBuffer.allocate(outBuffInfo.size);
                        outBuffer.put(array);
                        outBuffer.flip();
                        tempochannel.write(outBuffer);
                    }
                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    codecOutputBuffers = codec.getOutputBuffers();
                }
                // The flags are tested on every pass, even when no output buffer came back, so
                // they reflect the last filled BufferInfo.
                if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0x0) {
                    codec.stop();
                    codec.release();
                    // Clearing the reference keeps the finally block from releasing the codec a
                    // second time.
                    codec = null;
                    outputDone = true;
                }
            }

            // Opening the stream truncates the output, so the file ends up as just the header
            // followed by the frames.
            os = new FileOutputStream(outputFile);
            tempoIs = new FileInputStream(tempoPath);
            tempoInChannel = tempoIs.getChannel();
            fromChannel = os.getChannel();
            // The array keeps the frame order from pesSize, matching the frame order in the temp
            // file.
            int[] pesSizes = new int[pesSize.size()];
            for (int pesIndex = 0; pesIndex < pesSizes.length; pesIndex++) {
                pesSizes[pesIndex] = pesSize.get(pesIndex);
            }
            // Frame sizes are only known after encoding ends, which is why frames go to a temp
            // file first and the header built from them is written ahead of the frames here.
            byte[] header = M4aHeaderWriter.build(mSampleRate, mChannels, pesSizes, bitRate);
            ByteBuffer headerBuffer = ByteBuffer.allocate(header.length);
            headerBuffer.put(header);
            headerBuffer.flip();
            fromChannel.write(headerBuffer);
            // Copies the temp file into the output in mBuffer-sized pieces until end of file.
            while (true) {
                mBuffer.clear();
                final int amountRead = tempoInChannel.read(mBuffer);
                if (amountRead == -1) {
                    break;
                }
                mBuffer.flip();
                fromChannel.write(mBuffer);
            }
        } finally {
            // Non-null only if the loop never saw end of stream, for example after an exception.
            if (codec != null) {
                codec.release();
            }
            if (tempoS != null) {
                try {
                    tempoS.flush();
                } catch (IOException e) {
                    closeEx = e;
                }
                try {
                    tempoS.close();
                } catch (IOException e) {
                    closeEx = e;
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    closeEx = e;
                }
            }
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                    closeEx = e;
                }
            }
            if (tempochannel != null) {
                try {
                    tempochannel.close();
                } catch (IOException e) {
                    closeEx = e;
                }
            }
            if (mBuffer != null) {
                mBuffer.clear();
                mBuffer = null;
            }
            if (tempoIs != null) {
                try {
                    tempoIs.close();
                } catch (IOException e) {
                    closeEx = e;
                }
            }
            if (tempoInChannel != null) {
                try {
                    tempoInChannel.close();
                } catch (IOException e) {
                    closeEx = e;
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    closeEx = e;
                }
            }
            if (fromChannel != null) {
                try {
                    fromChannel.close();
                } catch (IOException e) {
                    closeEx = e;
                }
            }
            // The PCM input is scheduled for deletion whether or not encoding succeeded.
            inputFile.deleteOnExit();
            if (closeEx != null) {
                throw closeEx;
            }

        }

    }

    /**
     * Gets a suitable buffer size, based on the sample rate, bytes per sample, and the
     * samples per frame.
     */
    private int getBufferSize() {
        // Minimum buffer size required for the successful creation of an AudioRecord object,
        // in byte units.
        int minBufSize = AudioRecord.getMinBufferSize(mSampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                PcmFormat.PCM_16BIT.getEncoding());
        // Buffer size to receive a tenth of a second of audio
        int bufSize = mSampleRate * PcmFormat.PCM_16BIT.getSampleBytes() / 10;
        // The larger of the two sizes wins. At 44100 Hz a tenth of a second is 44100 * 2 / 10 =
        // 8820 bytes.
        if (minBufSize > bufSize) {
            bufSize = minBufSize;
        }
        // Make sure the buffer size divides into whole frames to improve division
        // when reading.
        int samplesPerBuffer = bufSize / PcmFormat.PCM_16BIT.getSampleBytes();
        // Round the number of samples up to a whole number of frames.
        if (samplesPerBuffer % SAMPLES_PER_FRAME != 0) {
            // 8820 bytes is 4410 samples, and 4410 % 160 = 90, so 70 samples are added to reach
            // 4480 samples, or 8960 bytes.
            samplesPerBuffer += (SAMPLES_PER_FRAME - (samplesPerBuffer % SAMPLES_PER_FRAME));
            bufSize = samplesPerBuffer * PcmFormat.PCM_16BIT.getSampleBytes();
        }
        return bufSize;
    }

    /**
     * One 16-bit PCM sample from its two bytes, in the given byte order.
     */
    public static short bytesToShort(byte first, byte second, boolean bigEndian) {
        // Masking the low byte stops its sign from spreading, while the high byte's sign makes the
        // result signed. Little-endian bytes 0x34, 0x12 give 0x1234.
        return bigEndian ? (short) ((first << 8) | (second & 0xFF)) : (short) ((second << 8) | (first & 0xFF));
    }

    /**
     * Inverse of bytesToShort: the high byte is the upper 8 bits, and the low byte keeps the lower
     * 8.
     */
    public static byte[] shortToBytes(short sample, boolean bigEndian) {
        byte high = (byte) (sample >> 8);
        byte low = (byte) sample;
        return bigEndian ? new byte[]{high, low} : new byte[]{low, high};
    }

    /**
     * Each sample takes two bytes, so a trailing odd byte is ignored. The result is boxed Short
     * values.
     */
    public static Short[] bytesToShorts(byte[] bytes, boolean bigEndian) {
        Short[] samples = new Short[bytes.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = bytesToShort(bytes[i * 2], bytes[i * 2 + 1], bigEndian);
        }
        return samples;
    }

    /**
     * The output is twice the sample count, with each pair laid out in the byte order requested.
     */
    public static byte[] shortsToBytes(short[] samples, boolean bigEndian) {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            byte[] pair = shortToBytes(samples[i], bigEndian);
            bytes[i * 2] = pair[0];
            bytes[i * 2 + 1] = pair[1];
        }
        return bytes;
    }

    /**
     * The sum of two samples, each scaled by its volume, clipped to the 16-bit range.
     */
    public static short mixSamples(byte first1, byte second1, byte first2, byte second2, float volume1, float volume2, boolean bigEndian) {
        // Both samples use the same byte order. Two samples of 20000 at volume 1.0 sum to 40000,
        // which is clipped to 32767.
        int sum = Math.round(bytesToShort(first1, second1, bigEndian) * volume1 + bytesToShort(first2, second2, bigEndian) * volume2);
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum));
    }

    /**
     * One mono sample, the mean of a stereo frame's left and right samples.
     */
    public static byte[] mixStereoSample(byte left1, byte left2, byte right1, byte right2, boolean bigEndian) {
        // The sum is taken in int so two large samples cannot overflow, and the division truncates
        // toward zero. For example 30001 and 30000 give 30000.
        int left = bytesToShort(left1, left2, bigEndian);
        int right = bytesToShort(right1, right2, bigEndian);
        return shortToBytes((short) ((left + right) / 2), bigEndian);
    }
}
