/*
 * Builds an MP4 from a source video. The video track is copied sample by sample. The audio track
 * is either copied from the source or replaced by a mix of PCM clips, re-encoded as 44.1 kHz mono
 * with the source audio's MIME type. merge drives the whole process: it scans the tracks, adds the
 * muxer tracks, starts the muxer and writes the video. It then either calls copyAudioTrack, or
 * calls mixPcmFiles (through mixSamples) and then encodePcmTrack. The startSec/endSec window from
 * the constructor is shared state: when endSec is above 0, the video and copied audio are cut to
 * it and restamped from zero. merge owns the muxer and extractor and releases them in its finally
 * block.
 */
package com.lordavia.shortvideoeditor.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.text.TextUtils;

import com.lordavia.common.MyApp;
import com.lordavia.common.StorageDirs;
import com.lordavia.core.service.Logger;
import com.lordavia.shortvideoeditor.audio2.AudioSegment;
import com.lordavia.shortvideoeditor.e.AudioConverter;
import com.lordavia.shortvideoeditor.audio.AudioProcessException;
import com.lordavia.shortvideoeditor.audio.decode.AndroidAudioDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 说明：拼接音视频。复制视频轨，音频轨则直接从原视频复制，或将各段pcm混音后重新编码写入。
 */
public class MediaMerger {
	private final List<AudioSegment> clips;
	/**
	 * When endSec is 0 or less, no window applies, and the length comes from the source track.
	 */
	private final int startSec;
	private final int endSec;
	/**
	 * These are derived once and used as the seek point. As endUs - startUs, they are also the
	 * length limit for the video loop and for copyAudioTrack.
	 */
	private final long startUs;
	private final long endUs;

	public MediaMerger(List<AudioSegment> clips,final int startSec, final int endSec) {
		this.clips = clips;
		this.startSec = startSec;
		this.endSec = endSec;
		startUs = startSec * 1000;
		endUs = endSec * 1000;
	}

	public void merge(String originVideoPath, String mergedVideoPath) throws IOException, AudioProcessException {
		MediaExtractor videoExtractor = null;
		MediaMuxer muxer = null;
		try {
			videoExtractor = new MediaExtractor();
			videoExtractor.setDataSource(originVideoPath);

			muxer = new MediaMuxer(mergedVideoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			int vfIndex = -1;
			int afIndex = -1;
			MediaFormat videoFormat = null;
			MediaFormat audioFormat = null;
			int bufferSize = 0;
			int totalDuration = 0;
			// Every track is scanned, and if there are several video or audio tracks, the last of
			// each kind wins. bufferSize comes from the video track's KEY_MAX_INPUT_SIZE and is
			// reused later for copying audio.
			for (int i = 0; i < videoExtractor.getTrackCount(); i++) {
				MediaFormat format = videoExtractor.getTrackFormat(i);
				String mime = format.getString(MediaFormat.KEY_MIME);
				if (mime.startsWith("video/")) {
					bufferSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
					// KEY_DURATION is in microseconds, so dividing by 1000 gives milliseconds:
					// 12,345,678 becomes 12,345.
					totalDuration = (int)((format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0) / 1000);
					vfIndex = i;
					videoFormat = format;
				} else if (mime.startsWith("audio/")) {
					afIndex = i;
					audioFormat = format;
				}
			}
			// With a window, encodePcmTrack gets endSec - startSec as its duration instead. For
			// example, 2 and 5 give 3.
			totalDuration = (endSec > 0 ? endSec - startSec : totalDuration);

			videoExtractor.selectTrack(vfIndex);
			MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
			MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
			int videoTrackIndex = muxer.addTrack(videoFormat);
			// A source without audio gets no audio track. A mix is encoded at 44.1 kHz mono
			// (encodePcmTrack), so its track says so, with AAC LC's config for that rate and
			// channel count.
			boolean mixAudio = audioFormat != null && clips != null && !(clips.size() == 1 && !clips.get(0).isMuted() && clips.get(0).getVolume() > 0 && TextUtils.isEmpty(clips.get(0).getPlaybackPath()));
			MediaFormat audioTrackFormat = audioFormat;
			if (mixAudio) {
				audioTrackFormat = MediaFormat.createAudioFormat(audioFormat.getString(MediaFormat.KEY_MIME), 44100, 1);
				audioTrackFormat.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x08}));
			}
			// Every addTrack call must come before muxer.start(), and writeSampleData is valid
			// only after start.
			int audioTrackIndex = audioFormat == null ? -1 : muxer.addTrack(audioTrackFormat);
			muxer.start();

			// 添加视频轨
			ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
			videoExtractor.selectTrack(vfIndex);
			// Seeking to the sync sample nearest startUs makes the copy begin on a key frame.
			videoExtractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
			long startReadTime = -1;
			long currentReadTime;
			while (true) {
				int readSampleSize = videoExtractor.readSampleData(buffer, 0);
				currentReadTime = videoExtractor.getSampleTime();
				// With a window, times are rebased so the first copied sample is at 0. Without
				// one, the source's own timestamps are kept, and the loop runs until
				// readSampleData returns a negative size.
				if (endSec > 0) {
					if (startReadTime < 0) {
						startReadTime = currentReadTime;
					}
					currentReadTime -= startReadTime;
				}
				// With startSec 2 and endSec 5 the limit is 3,000, so copying stops once the
				// rebased time reaches it.
				if ((endSec > 0 && currentReadTime >= endUs - startUs) || readSampleSize < 0) {
					break;
				}
				videoBufferInfo.size = readSampleSize;
				videoBufferInfo.presentationTimeUs = currentReadTime;
				videoBufferInfo.offset = 0;
				// Copying the sample flags carries the sync-frame marks into the output.
				videoBufferInfo.flags = videoExtractor.getSampleFlags();
				muxer.writeSampleData(videoTrackIndex, buffer, videoBufferInfo);
				videoExtractor.advance();
			}
			Logger.log("startReadTime:" + startReadTime + ",currentReadTime(end):" + currentReadTime);
			// Unselecting the video track lets copyAudioTrack select only the audio track on the
			// same extractor.
			videoExtractor.unselectTrack(vfIndex);

			// 不使用cut时，直接从原来的音频轨写入
			if (mixAudio) {
				// This path is taken unless the clips are exactly one unmuted, audible clip without a
				// playback path. Muted clips are dropped and a clip with one contributes it as a PCM
				// path. PCM clips are used as they are, and anything else is decoded to a .temp
				// file named after its source file.
				List<String> mixPcmList = new ArrayList<>();
				for (AudioSegment clip : clips) {
					if (clip.isMuted()) {
						continue;
					}
					if (TextUtils.isEmpty(clip.getPlaybackPath())) {
						if (clip.getType() == AudioSegment.SegmentType.TYPE_PCM_AUDIO) {
							mixPcmList.add(clip.getPath());
						} else {
							AndroidAudioDecoder androidAudioDecoder = new AndroidAudioDecoder();
							String decodedPcmAudioPath = StorageDirs.getRecordTempDir(MyApp.getAppContext()) + new File(clip.getPath()).getName() + ".temp";
							androidAudioDecoder.decode(clip.getPath(), decodedPcmAudioPath);
							mixPcmList.add(decodedPcmAudioPath);
						}
					} else {
						mixPcmList.add(clip.getPlaybackPath());
					}
				}
				// Writes one mix file per output name, in the same temp directory as the decoded
				// clips.
				String mixedPcmAudioPath = StorageDirs.getRecordTempDir(MyApp.getAppContext()) + new File(mergedVideoPath).getName() + "_cp.temp";
				this.mixPcmFiles(mixPcmList, mixedPcmAudioPath);

				Logger.log("compoundPcmAudioPath:" + mixedPcmAudioPath);

				// pcm编码为mp4
				encodePcmTrack(muxer, audioTrackIndex, audioFormat, mixedPcmAudioPath, 0, totalDuration);
			} else if (audioFormat != null) {
				// Passes on the buffer sized from the video track, since copyAudioTrack reads into
				// it from the same extractor.
				copyAudioTrack(muxer, audioTrackIndex, videoExtractor, audioFormat, afIndex, buffer);
			}
		} finally {
			if (muxer != null) {
				// stop() finishes writing the MP4 before release(). The extractor is released
				// after the muxer.
				muxer.stop();
				muxer.release();
			}
			if (videoExtractor != null) {
				videoExtractor.release();
			}
		}
	}

	/**
	 * 在要合并的视频中混入pcm数据
	 *
	 * @param startTime  ms
	 * @param duration   ms
	 * @throws IOException
	 */
	private void encodePcmTrack(MediaMuxer muxer, int trackIndex, MediaFormat format, String path, int startTime, int duration) throws IOException {
		int DEFAULT_SAMPLING_RATE = 44100;//采样率
		int DEFAULT_CHANNEL_COUNT = 1;//默认的通道数
		final int DEFAULT_PCM_FRAME_SIZE = 2048;

		// This is the number of bytes to feed. 16-bit mono at 44,100 Hz is 88.2 bytes per ms, so
		// duration 10,000 with startTime 0 gives 882,000 bytes. Reading stops there even if the
		// file is longer.
		int readFileLength = (duration - startTime) * DEFAULT_SAMPLING_RATE / 1000 * DEFAULT_CHANNEL_COUNT * 2;
		MediaCodec mediaCodec = null;
		FileInputStream inputStream = null;
		FileChannel channel = null;
		ByteBuffer bytebuf = null;
		try {
			String mimeType = format.getString(MediaFormat.KEY_MIME);
			// Only the MIME type is taken from format. The encoder runs at 44.1 kHz mono and 64
			// kbps, the same as the track format that merge added.
			mediaCodec = MediaCodec.createEncoderByType(mimeType);
			MediaFormat encFormat = MediaFormat.createAudioFormat(mimeType, DEFAULT_SAMPLING_RATE, DEFAULT_CHANNEL_COUNT);
			encFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
			mediaCodec.configure(encFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mediaCodec.start();

			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			// These are array-based codec buffers, so the output array must be fetched again when
			// INFO_OUTPUT_BUFFERS_CHANGED arrives.
			ByteBuffer[] codecInputBuffers = mediaCodec.getInputBuffers();
			ByteBuffer[] codecOutputBuffers = mediaCodec.getOutputBuffers();

			int totalSize = 0;
			ArrayList<Integer> outputArray = new ArrayList<Integer>();
			inputStream = new FileInputStream(path);
			channel = inputStream.getChannel();
			bytebuf = ByteBuffer.allocate(DEFAULT_PCM_FRAME_SIZE);
			byte[] inputData = new byte[DEFAULT_PCM_FRAME_SIZE];
			boolean finished = false;
			// A chunk read waits here until an input buffer takes it; its time counts the bytes
			// queued before it.
			boolean chunkReady = false;
			long queuedBytes = 0;

			// Each pass either reads one chunk or sends end of stream, then tries to queue a
			// waiting chunk, and then drains at most one output. The loop ends when an output
			// carries the end-of-stream flag.
			while (true) {
				if (!finished && !chunkReady) {
					// Once the byte limit is reached, an empty buffer flagged end of stream is
					// queued. If no input buffer frees up within 10 ms, the next pass tries again.
					if (totalSize >= readFileLength) {
						//读完直接发送空帧
						int inputBufferIndex = mediaCodec.dequeueInputBuffer(10000);
						if (inputBufferIndex >= 0) {
							mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							finished = true;
						}
					} else {
						bytebuf.rewind();
						int inputDataSize = channel.read(bytebuf);

						if (inputDataSize > 0 && totalSize <= readFileLength) {//大于0说明没读完
							totalSize += inputDataSize;
							// A read that crosses the limit is trimmed. With a limit of 3,000,
							// 2,048 bytes already counted and another 2,048 read, the chunk is 952
							// bytes.
							if (totalSize > readFileLength) {//读过头了
								inputData = new byte[readFileLength - (totalSize - inputDataSize)];
							} else if (inputDataSize < DEFAULT_PCM_FRAME_SIZE) {
								inputData = new byte[inputDataSize];
							}

							// get copies from position 0 and takes only inputData.length bytes.
							bytebuf.rewind();
							bytebuf.get(inputData);
							chunkReady = true;
						} else {//不大于0说明读完了变成负1了,发送一个空帧
							int inputBufferIndex = mediaCodec.dequeueInputBuffer(10000);
							if (inputBufferIndex >= 0) {
								mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								finished = true;
							}
						}
					}
				}
				int inputBufferIndex = chunkReady ? mediaCodec.dequeueInputBuffer(10000) : -1;
				if (inputBufferIndex >= 0) {
					codecInputBuffers[inputBufferIndex].clear();
					if (inputData.length > codecInputBuffers[inputBufferIndex].remaining()) {
						continue;
					}
					codecInputBuffers[inputBufferIndex].put(inputData);
					// Using the existing stamping rule at 88,200 bytes per second, a chunk queued
					// after 88,200 bytes gets 1,000,000 µs.
					mediaCodec.queueInputBuffer(inputBufferIndex, 0, inputData.length, queuedBytes * 1000000L / (DEFAULT_SAMPLING_RATE * DEFAULT_CHANNEL_COUNT * 2), 0);
					queuedBytes += inputData.length;
					chunkReady = false;
				}
				int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 100);
				// Only outputs that have data and a non-negative time reach the muxer.
				if (outputBufferIndex >= 0 && bufferInfo.size > 0 && bufferInfo.presentationTimeUs >= 0) {
					outputArray.add(bufferInfo.size);
					byte[] outData = new byte[bufferInfo.size];
					codecOutputBuffers[outputBufferIndex].get(outData, 0, bufferInfo.size);//取出编码后的数据
					codecOutputBuffers[outputBufferIndex].clear();//数据取出后一定记得清空此Buffer MediaCodec是循环使用这些Buffer的，不清空下次会得到同样的数据
					mediaCodec.releaseOutputBuffer(outputBufferIndex, false);

					// The data goes into a new buffer whose position and limit span exactly
					// bufferInfo.size.
					ByteBuffer byteBuffer = ByteBuffer.allocate(bufferInfo.size);
					byteBuffer.put(outData);
					byteBuffer.flip();
					muxer.writeSampleData(trackIndex, byteBuffer, bufferInfo);
				} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					codecOutputBuffers = mediaCodec.getOutputBuffers();
				}
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					mediaCodec.stop();
					mediaCodec.release();
					// Setting the field to null after release keeps the finally block from
					// releasing the codec a second time.
					mediaCodec = null;
					break;
				}
			}
		} finally {
			if (mediaCodec != null) {
				mediaCodec.release();
			}
			// Both closes are attempted even if one fails. The last close error is rethrown after
			// cleanup.
			IOException exception = null;
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					exception = e;
				}
			}
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException e) {
					exception = e;
				}
			}
			if (bytebuf != null) {
				bytebuf.clear();
			}
			if (exception != null) {
				throw exception;
			}
		}
	}

	/**
	 * 将overlayFileList混音处理的数据写入到outFileName
	 *
	 * @throws IOException
	 */
	private void mixPcmFiles(List<String> overlayFileList, String outFileName) throws IOException {
		//用于保存最终的混音数据
		RandomAccessFile outputFile = new RandomAccessFile(outFileName, "rw");
		// All input files are opened up front and stay open until the mix ends.
		FileChannel outputChannel = outputFile.getChannel();
		//用于记录各输入文件的通道
		List<FileChannel> channelList = new ArrayList<FileChannel>();
		List<RandomAccessFile> fileList = new ArrayList<RandomAccessFile>();

		for (String fileName : overlayFileList) {
			RandomAccessFile file = new RandomAccessFile(fileName, "r");
			FileChannel channel = file.getChannel();
			channelList.add(channel);
			fileList.add(file);
		}

		Map<FileChannel, byte[]> readDataMap = new HashMap<>();
		List<FileChannel> finishChannelList = new ArrayList<>();
		// Each round reads up to 100 bytes from every unfinished input and mixes them into one
		// 100-byte output block.
		ByteBuffer outputBuffer = ByteBuffer.allocate(100);
		ByteBuffer inputBuffer = ByteBuffer.allocate(100);
		int readDataLength;


		while (true) {
			//加载 channel 中的数据
			for (FileChannel fileChannel : channelList) {
				// An input is marked finished the first time read returns 0 or -1, and it is
				// skipped from then on while the others keep contributing.
				if (finishChannelList.contains(fileChannel)) {
					continue;
				}
				inputBuffer.rewind();
				readDataLength = fileChannel.read(inputBuffer);
				if (readDataLength > 0) {
					inputBuffer.rewind();
					byte[] inputData = new byte[readDataLength];
					inputBuffer.get(inputData);
					readDataMap.put(fileChannel, inputData);
				} else {
					finishChannelList.add(fileChannel);
				}
			}
			int count = readDataMap.size();
			// The loop ends after a round that reads nothing from any input.
			if (count == 0) {
				break;
			}
			mixSamples(readDataMap.values(), outputBuffer);
			outputBuffer.rewind();
			outputChannel.write(outputBuffer);
			outputBuffer.rewind();
			// Clearing the map each round means only inputs that still had data take part in the
			// next block's sum.
			readDataMap.clear();
		}
		outputChannel.close();
		outputFile.close();
		outputBuffer.clear();
		inputBuffer.clear();
		for (FileChannel fileChannel : channelList) {
			fileChannel.close();
		}

		for (RandomAccessFile file : fileList) {
			file.close();
		}
	}

	/**
	 * Sums 16-bit samples in native byte order at each offset, and inputs shorter than the longest
	 * stop contributing. Each array is read in pairs, data[i] and data[i + 1], so it should have
	 * even length. The total is clamped to the short range: 30,000 + 10,000 becomes 32,767.
	 */
	private void mixSamples(Collection<byte[]> values, ByteBuffer outputBuffer) {
		int result;
		short finalResult;
		short sampleA;
		int maxLength = 0;
		// The longest array sets how many samples this block gets.
		for (byte[] data : values) {
			if (data.length > maxLength) {
				maxLength = data.length;
			}
		}

		for (int i = 0; i < maxLength; i += 2) {
			// result is an int, so the sum of several shorts can go past the short range before it
			// is clamped.
			result = 0;
			for (byte[] data : values) {
				if (i < data.length) {
					sampleA = AudioConverter.bytesToSample(data[i], data[i + 1], ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
					result += sampleA;
				}
			}
			finalResult = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, result));
			// Output is written in the same native byte order the inputs were read in.
			if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
				outputBuffer.put(AudioConverter.sampleToBytes(finalResult, true));
			} else {
				outputBuffer.put(AudioConverter.sampleToBytes(finalResult, false));
			}
		}
	}

	/**
	 * 复制原来的音频轨到目标文件中，并进行相关的处理
	 */
	private void copyAudioTrack(MediaMuxer muxer, int audioTrackIndex, MediaExtractor videoExtractor, MediaFormat audioFormat, int afIndex, ByteBuffer buffer) {
		// Probes a few samples to find the spacing between audio timestamps. It then seeks to
		// startUs and copies samples with times built from that spacing rather than taken from the
		// source.
		videoExtractor.selectTrack(afIndex);
		MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
		long audioSampleTime;
		audioBufferInfo.presentationTimeUs = 0;
		videoExtractor.readSampleData(buffer, 0);
		// A first sample at time 0 is skipped, so the step is measured from the next two. With
		// times 0, 23,219 and 46,439, the step is 23,220 µs.
		if (videoExtractor.getSampleTime() == 0) {// if sampleTime --> 0 that is used to get audioSampleTime
			videoExtractor.advance();
		}
		videoExtractor.readSampleData(buffer, 0);
		long secondSampleTime = videoExtractor.getSampleTime();
		videoExtractor.advance();
		videoExtractor.readSampleData(buffer, 0);
		long thirdSampleTime = videoExtractor.getSampleTime();
		audioSampleTime = Math.abs(thirdSampleTime - secondSampleTime);
		Logger.log("AudioSampleTime is " + audioSampleTime);
		// Seeking back is needed because the probing reads moved the extractor past the first
		// samples.
		videoExtractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
		long startReadTime;
		while (true) {
			int readAudioSampleSize = videoExtractor.readSampleData(buffer, 0);
			startReadTime = videoExtractor.getSampleTime();
			// Output times start at 0 and grow by one step per sample. The window check uses these
			// times, not the source's.
			if ((endSec > 0 && audioBufferInfo.presentationTimeUs >= endUs - startUs) || readAudioSampleSize < 0) {
				break;
			}
			Logger.log("trackIndex is " + videoExtractor.getSampleTrackIndex() + ";presentationTimeUs is " + videoExtractor.getSampleTime());
			videoExtractor.advance();
			audioBufferInfo.offset = 0;
			audioBufferInfo.size = readAudioSampleSize;
			muxer.writeSampleData(audioTrackIndex, buffer, audioBufferInfo);
			audioBufferInfo.presentationTimeUs += audioSampleTime;
		}
		videoExtractor.unselectTrack(afIndex);
		Logger.log("startReadTime:" + startReadTime + ",audioInfo.presentationTimeUs(end):" + audioBufferInfo.presentationTimeUs);
	}
}
