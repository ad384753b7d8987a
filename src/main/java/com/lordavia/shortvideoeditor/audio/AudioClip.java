/*
 * Holds one whole audio stream as interleaved 16-bit PCM in a single ByteBuffer, pcmData. The
 * buffer is filled either by decoding a file through open (MediaExtractor and MediaCodec, then
 * resampling to SAMPLE_RATE when the rates differ) or by microphone capture through fromRecorder
 * and startRecording. Each edit (insert, mix, cut, deleteRange) pushes an undo snapshot, builds a
 * new buffer and swaps it in. Most edits then call updateWaveform, which reads pcmData's position
 * as the end of the data to derive frameCount, then rewinds it, rebuilds the ShortBuffer view and
 * recomputes the waveform columns. Exports move pcmData's position to the start of a time range
 * and write WAV or AAC-in-M4A, with headers from separate writer helpers.
 */
package com.lordavia.shortvideoeditor.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Environment;

import com.lordavia.R;
import com.lordavia.common.MyApp;
import com.lordavia.common.StorageDirs;
import com.lordavia.core.service.Logger;
import com.lordavia.core.service.analytics.AnalyticsTracker;
import com.lordavia.shortvideoeditor.media.ProgressListener;
import com.lordavia.shortvideoeditor.resample.PcmSink;
import com.lordavia.shortvideoeditor.resample.PcmSource;
import com.lordavia.shortvideoeditor.resample.ResampleWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The AudioClip class represents a completely loaded audio file, either from
 * disk or from a microphone recording. It provides some simple querying methods
 * for accessing its PCM audio data and metadata, and provides several audio
 * editing functions such as cutting, inserting, mixing, etc.
 */
public class AudioClip {

	/**
	 * Target rate: recordings use it, decoded files at another rate are resampled to it, and the
	 * decode progress split depends on whether the two match.
	 */
	public static final int SAMPLE_RATE = 44100;
	/**
	 * Byte width of one channel sample in every offset computation, so a byte offset is frames ×
	 * channels × 2.
	 */
	public static final int BYTES_PER_SAMPLE = 2;
	public static final int DEFAULT_FADE_STEPS = 7;
	/**
	 * computeRecordBufferSize rounds its sample count up to a multiple of this.
	 */
	public static final int FRAME_ALIGNMENT = 160;
	/**
	 * Timeout in microseconds for input-buffer dequeues in exportM4aWithProgress.
	 */
	private static final int DEQUEUE_TIMEOUT_US = 10000;
	private static final int PCM_16BIT_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

	// asynchronous progress listener
	private ProgressCallback progressListener = null;

	/**
	 * Set by decodeFile; startRecording sets it to null.
	 */
	private File sourceFile = null;
	private String fileExtension;
	private String sourceName;

	/**
	 * Byte length of the source file, used by decodeFile as the denominator of its progress ratio
	 * and buffer growth estimate; 0 for recordings.
	 */
	private int fileSize;
	private int channels;// 1是单声道，2是立体声

	/**
	 * Width reported by the source (bit-width / 8, default 2); unlike BYTES_PER_SAMPLE it can be
	 * 1, which makes insert and mix widen samples.
	 */
	private int bytesPerSample;

	private int sampleRate;
	/**
	 * Sample frames held, one sample per channel each: updateWaveform sets it from pcmData's
	 * position, and buildPeaks from the count of recorded shorts.
	 */
	private int frameCount;
	/**
	 * Interleaved PCM; updateWaveform and startRecording set it to little-endian before building
	 * the short view.
	 */
	private ByteBuffer pcmData;

	// recording
	private AtomicBoolean stopRequested = new AtomicBoolean(false);
	/**
	 * Set by cancel; ends the recording loop, and startRecording then returns without building
	 * peaks.
	 */
	private AtomicBoolean cancelled = new AtomicBoolean(false);
	/**
	 * Starts true, so finishRecording builds peaks at once when no recording is running;
	 * startRecording clears it and stop sets it again.
	 */
	private AtomicBoolean stopped = new AtomicBoolean(true);
	/**
	 * AudioRecord buffer size in bytes, raised to at least one second of mono 16-bit audio.
	 */
	private int recordBufferSize;
	/**
	 * After the first startRecording, later calls keep appending to the same buffer instead of
	 * resetting it.
	 */
	private boolean recordingInitialized;

	/**
	 * 16-bit view over pcmData; it has to be rebuilt whenever pcmData is replaced, since it sees
	 * only the buffer it was made from.
	 */
	private ShortBuffer shortSamples;
	
	private boolean modified = false;

 	/**
 	 * Each entry is a full snapshot of the PCM and format fields; pushUndoState caps the list at
 	 * 20.
 	 */
 	private List<UndoSnapshot> undoStack = new ArrayList<UndoSnapshot>();
	private List<UndoSnapshot> redoStack = new ArrayList<UndoSnapshot>();

	/**
	 * Samples in 16 ms: 44100 × 16 / 1000 = 705.
	 */
	private int samplesPerFrame;
	/**
	 * Waveform columns, each covering getFrameSamples() frames, with a partial last column
	 * counted.
	 */
	private int columnCount;
	/**
	 * Per column, the square root of the peak absolute sample.
	 */
	private int[] heights;
	/**
	 * Filled only by updateWaveform; buildPeaks sets it to null.
	 */
	private int[] frameWidths;
	/**
	 * Pixel start of each column, also filled only by updateWaveform.
	 */
	private int[] frameOffsets;

	public boolean canUndo() {
		return undoStack.size() > 0;
	}

	public boolean canRedo() {
		return redoStack.size() > 0;
	}

    /**
     * Instances come only from open and fromRecorder.
     */
    private AudioClip() {
    }

	/**
	 * Lower-case, without the dot; open matches the lower-cased last part of the file name against
	 * this list.
	 */
	public static String[] getSupportedExtensions() {
		return new String[]{"mp3", "wav", "3gpp", "3gp", "amr", "aac", "m4a", "ogg"};
	}

	/**
	 * Case-sensitive suffix match including the dot, so "song.MP3" returns false here even though
	 * open accepts it.
	 */
	public static boolean isSupportedExtension(String filename) {
		for (String extension : getSupportedExtensions()) {
			if (filename.endsWith("." + extension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Factory that either opens a local audio file for editing, or returns
	 * null if the file has no supported extension.
	 */
	public static AudioClip open(String fileName, ProgressCallback callback, ProgressListener listener)
		throws Exception
	{
		AudioClip audioClip = null;
		File inputFile = new File(fileName);
		if(!inputFile.exists())
		{
			throw new FileNotFoundException(fileName);
		}
		// Splits the lower-cased name on dots: "a.b.mp3" gives "mp3" as the last part; a name with
		// no dot returns null below.
		String[] components = inputFile.getName().toLowerCase().split("\\.");
		if(components.length < 2)
		{
			return null;
		}
		
		// An unsupported extension leaves audioClip null, so the caller gets null rather than an
		// exception.
		if(Arrays.asList(getSupportedExtensions()).contains(components[components.length-1]))
		{
			audioClip = new AudioClip();
			audioClip.setProgressListener(callback);
			// Blocks until decoding, and any resampling, finish; its exceptions reach the caller.
			audioClip.decodeFile(inputFile, listener);
		}

		return audioClip;
	}

	// Factory method for a clip that will be filled by recording
	public static AudioClip fromRecorder(WaveformListener callback)
	{
		// A null callback yields null; startRecording needs a listener and returns without
		// recording when it has none.
		AudioClip audioClip = null;
		if(callback != null)
		{
			audioClip = new AudioClip();
			audioClip.setProgressListener(callback);
		}

		return audioClip;
	}
    
    
	public String getFileExtension()
	{
		return fileExtension;
	}
    
    public String getSourceName()
    {
        return sourceName;
    }

    public int getFileSize()
	{
		return fileSize;
	}

	public int getSamplesPerFrame() {
		return samplesPerFrame;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getChannels() {
		return channels;
	}

	public int getFrameCount() {
		return frameCount;
	}

	public int getColumnCount() {
		return columnCount;
	}

	public int[] getHeights() {
		return heights;
	}

	/**
	 * Read-only view sharing the samples; its position moves independently of the clip's own view.
	 */
	public ShortBuffer getShortSamples() {
		if (shortSamples != null) {
			return shortSamples.asReadOnlyBuffer();
		} else {
			return null;
		}
	}

	/**
	 * Read-only view sharing the same content as pcmData.
	 */
	public ByteBuffer getPcmData() {
		return pcmData.asReadOnlyBuffer();
	}

	// Reads one sample as 16 bit; mono samples are duplicated into a stereo pair
	public static byte[] readSampleBytes(ByteBuffer data, int bytesPerSample, int channels)
	{
		int shortValue;
		byte[] pair = new byte[BYTES_PER_SAMPLE];
		
		// The first byte is read in both cases; for 8-bit input it is the whole sample.
		data.get(pair, 0, 1);
		if(bytesPerSample == 1)
		{
			// 8-bit input is widened by moving it into the high byte: 0x40 becomes 16384, then
			// written in native byte order.
			shortValue = pair[0] * 256;
			byte[] converted = AudioConverter.shortToBytes((short)shortValue, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
			pair[0] = converted[0];
			pair[1] = converted[1];
		}
		else
		{
			// 16-bit input copies the second byte as is, so the pair keeps the buffer's byte
			// order.
			data.get(pair, 1, 1);
		}
		
		if(channels == 1 )
		{
			// Mono input returns 4 bytes (the same sample for left and right); stereo returns 2
			// bytes, one channel, and the caller reads again for the other.
			pair = new byte[]{pair[0], pair[1], pair[0], pair[1]};
		}
		
		return pair;
	}
	
	/**
	 * Builds a new buffer holding this clip's bytes before readAt, then readCutLength bytes of
	 * inputClip's span, then the rest of this clip. For example, same-format clips with 20 own
	 * bytes, insertAt 8 and a 6-byte span give 26 bytes: own 0..7, input, own 8..19. insertAt is a
	 * byte offset in this clip's format; a negative value appends at the end. The progress
	 * listener must not be null because it is called for every byte.
	 */
	public void insert(AudioClip inputClip, double secondsStart, double secondsEnd,
			int insertAt, ProgressListener progress) throws AudioProcessException
	{
		if (!isCompatibleWith(inputClip)) {
			throw new AudioProcessException("由于编码的原因，该音频无法插入到当前音频");
		}
		pushUndoState();
		AnalyticsTracker.getInstance().track("编辑", "操作-插入", "");
		// Byte offset of the span start in the input: 0.5 s of 44100 Hz stereo gives 22050 × 2 × 2
		// = 88200.
		int readOffset = (int) (inputClip.sampleRate * secondsStart) * BYTES_PER_SAMPLE * inputClip.channels;
		// Computed from the duration, so truncation can differ by one frame from readEnd-based
		// lengths.
		int readCutLength = (int) (inputClip.sampleRate * (secondsEnd - secondsStart)) * inputClip.channels * BYTES_PER_SAMPLE;

		// When the formats differ, every sample goes through readSampleBytes so both sides are
		// written as 16-bit stereo.
		boolean requiresManipulation = channels != inputClip.channels || bytesPerSample != inputClip.bytesPerSample;
		// Current size in bytes from frameCount, so it relies on frameCount matching pcmData after
		// the last updateWaveform.
		int length = this.frameCount * (this.channels * BYTES_PER_SAMPLE);
		int newLength = length + readCutLength;
		int insertOffset = length;
		// Each mono or 8-bit side doubles its byte sizes: 1000 bytes of mono 16-bit become 2000
		// bytes of stereo. insertAt is scaled along with this clip's size.
		if (requiresManipulation) {
			// Output sizes once every sample is widened to 16 bit stereo
			if (this.channels == 1) {
				insertOffset *= 2;
				insertAt *= 2;
			}

			if (this.bytesPerSample == 1) {
				insertOffset *= 2;
				insertAt *= 2;
			}

			if (inputClip.channels == 1) {
				readCutLength *= 2;

			}

			if (inputClip.bytesPerSample == 1) {
				readCutLength *= 2;

			}

			newLength = insertOffset + readCutLength;
		}

		// An insert point past the current end grows the output to insertAt plus the span.
		if (insertAt > insertOffset) {
			newLength = insertAt + readCutLength;
		}
		ByteBuffer newData = ByteBuffer.allocate(newLength);
		int readAt = 0;
		// A negative insertAt inserts at insertOffset, the end of this clip's data.
		if (insertAt >= 0) {
			readAt = insertAt;
		} else {
			readAt = insertOffset;
		}

		// Reset positions to 0
		((Buffer) pcmData).rewind();
		((Buffer) inputClip.pcmData).rewind();
		((Buffer) inputClip.pcmData).position(readOffset);
		
		while (newData.hasRemaining()) {
			int currentPosition = newData.position();
			progress.onProgress((int) (100 * (currentPosition - readOffset) / newLength));
			// Inside the insert window bytes come from the input; elsewhere from this clip.
			if (currentPosition >= readAt && currentPosition < readAt + readCutLength) {
				if (!requiresManipulation) {
					newData.put(inputClip.pcmData.get());
				} else {
					newData.put(readSampleBytes(inputClip.pcmData, inputClip.bytesPerSample, inputClip.channels));
				}
			} else {
				if (pcmData.position() == length) {
					((Buffer) newData).position(readAt);
				}
				if (!requiresManipulation) {
					newData.put(pcmData.get());
				} else {
					newData.put(readSampleBytes(pcmData, bytesPerSample, channels));
				}
			}
		}
		// Reset positions to 0
		((Buffer) pcmData).rewind();
		((Buffer) inputClip.pcmData).rewind();

		// Shift to the channels/samplesize of greater quality
		this.channels = this.channels > inputClip.channels
				? this.channels : inputClip.channels;
		// With the channels line above, the clip takes the larger channel count and sample width
		// of the two, matching the widened output when they differed.
		this.bytesPerSample = this.bytesPerSample > inputClip.bytesPerSample
				? this.bytesPerSample : inputClip.bytesPerSample;
		
		// newData is full, so its position equals its size, which updateWaveform uses to derive
		// frameCount.
		this.pcmData = newData;
		// Marks the clip as edited rather than a plain file; undo restores the earlier name.
		this.sourceName = "new";

		// The result is true only when both clips were already marked modified.
		this.modified = this.modified && inputClip.modified;
		updateWaveform();
	}

	/**
	 * Overlays inputClip's span secondsStart..secondsEnd onto this clip starting at
	 * secondsInsertAt, scaling the input by amplify. Where both have data, samples are combined
	 * with AudioConverter.mixSamples; elsewhere whichever side has data is copied. A negative
	 * secondsInsertAt places that much input ahead of this clip instead. The output length covers
	 * whichever side ends later. progress must not be null.
	 */
	public void mix(AudioClip inputClip, double secondsStart, double secondsEnd,
			double secondsInsertAt, float amplify, ProgressListener progress) throws AudioProcessException
	{
		if (!isCompatibleWith(inputClip)) {
			throw new AudioProcessException("由于编码的原因，该音频无法插入到当前音频");
		}
		AnalyticsTracker.getInstance().track("编辑", "操作-合成", "");
		pushUndoState();

		// Byte offsets of the span in the input's own format: 1 s to 3 s of mono 44100 Hz give
		// 88200 and 264600.
		int readOffset = (int) (inputClip.sampleRate * secondsStart) * BYTES_PER_SAMPLE * inputClip.channels;
		int readEnd = (int) (inputClip.sampleRate * secondsEnd) * BYTES_PER_SAMPLE * inputClip.channels;
		int readCutLength = (int) (inputClip.sampleRate * (secondsEnd - secondsStart)) * inputClip.channels * BYTES_PER_SAMPLE;
		int writeLength = this.frameCount * (this.channels * BYTES_PER_SAMPLE);
		// Positive start in this clip's byte format: 2 s of stereo 44100 Hz gives 352800.
		int mixOffset = (int) (this.sampleRate * secondsInsertAt) * BYTES_PER_SAMPLE * this.channels;
		// A negative start is measured in the input's format, because the input fills the bytes
		// ahead of this clip.
		if (secondsInsertAt < 0) {
			mixOffset = -(int) (inputClip.sampleRate * secondsInsertAt) * BYTES_PER_SAMPLE
					* inputClip.channels;
		}
		boolean requiresManipulation = channels != inputClip.channels || bytesPerSample != inputClip.bytesPerSample;
		// Length of this clip in the output, once widened to 16 bit stereo
		int outputWriteLength = writeLength;
		// Positive offsets scale with this clip's widening, negative ones with the input's, each
		// doubling for mono and for 8-bit.
		if (requiresManipulation) {
			if (this.channels == 1) {
				outputWriteLength *= 2;
				if (secondsInsertAt > 0) {
					mixOffset *= 2;

				}
			}

			if (this.bytesPerSample == 1) {
				outputWriteLength *= 2;
				if (secondsInsertAt > 0) {
					mixOffset *= 2;

				}
			}

			if (inputClip.channels == 1) {
				readCutLength *= 2;
				if (secondsInsertAt < 0) {
					mixOffset *= 2;
				}
			}

			if (inputClip.bytesPerSample == 1) {
				readCutLength *= 2;
				if (secondsInsertAt < 0) {
					mixOffset *= 2;
				}
			}
		}

		// For a positive start this gives the larger of this clip's end and mixOffset + span: own
		// 10 bytes, offset 4, span 8 gives 12.
		int newLength = outputWriteLength - mixOffset;
		if (newLength > readCutLength) {
			newLength += mixOffset;
		} else {
			newLength = readCutLength + mixOffset;
		}
		// The input leads by mixOffset bytes and overlaps this clip with the rest: span 8, offset
		// 3, own 10 gives 3 + max(5, 10) = 13.
		if (secondsInsertAt < 0) {
			int rmix = readCutLength - mixOffset;
			if (rmix > outputWriteLength) {
				newLength = mixOffset + rmix;

			} else {
				newLength = mixOffset + outputWriteLength;
			}
		}


		ByteBuffer newData = ByteBuffer.allocate(newLength);
		((Buffer) pcmData).rewind();
		((Buffer) inputClip.pcmData).rewind();
		((Buffer) inputClip.pcmData).position(readOffset);


		// One pass writes one sample unit (2 or 4 bytes) from whichever region newData's position
		// is in.
		while (newData.hasRemaining()) {
			int currentPosition = newData.position();
			progress.onProgress((int) (100 * (currentPosition - readOffset) / newLength));
			// Lead-in region before the overlap starts.
			if (currentPosition < mixOffset) {
				// Negative start: the lead-in holds only input samples, each scaled by amplify.
				if (secondsInsertAt < 0) {
					if (inputClip.pcmData.position() == readEnd) {
						((Buffer) newData).position(mixOffset);

					}
					byte[] pair = null;
					if (requiresManipulation) {
						pair = readSampleBytes(inputClip.pcmData, inputClip.bytesPerSample, inputClip.channels);
					}
					// With matching formats, readSampleBytes was skipped and 2 raw bytes are read
					// instead.
					if (pair == null) {
						pair = new byte[(BYTES_PER_SAMPLE)];
						inputClip.pcmData.get(pair);
					}
					// The compound assignment narrows the float product back to a short before the
					// bytes are written.
					for (int i = 0; i < pair.length; i = i + 2) {
						short s = AudioConverter.bytesToShort(pair[i], pair[i + 1], ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
						s *= amplify;
						newData.put(AudioConverter.shortToBytes(s, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN));
					}


				}
				// Positive start: the lead-in is this clip's data copied unchanged. A start of
				// exactly 0 gives a zero mixOffset, so no lead-in exists.
				if (secondsInsertAt > 0) {
					if (pcmData.position() == writeLength) {
						((Buffer) newData).position(mixOffset);
					}
					byte[] pair = null;
					if (requiresManipulation) {
						pair = readSampleBytes(pcmData, bytesPerSample, channels);
					}
					if (pair == null) {
						newData.put(pcmData.get());
					} else {
						newData.put(pair);
					}
				}

			} else {

				// Overlap region while both sides still have data.
				if (inputClip.pcmData.position() < readEnd && pcmData.position() < writeLength) {
					// Gathers up to 4 bytes (two 16-bit samples) from the input: one widened mono
					// read gives 4, otherwise two 2-byte reads, stopping early at readEnd.
					byte[] mixHigh = null;
					while ((mixHigh == null //
							|| mixHigh.length != (BYTES_PER_SAMPLE * 2)) && inputClip.pcmData.position() < readEnd) {
						byte[] newShort = null;
						if (requiresManipulation) {
							newShort = readSampleBytes(inputClip.pcmData, inputClip.bytesPerSample, inputClip.channels);
						}
						if (newShort == null) {
							newShort = new byte[2];
							inputClip.pcmData.get(newShort);
						}

						if (mixHigh == null) {
							mixHigh = newShort;
						} else {
							mixHigh = new byte[]{mixHigh[0], mixHigh[1], newShort[0], newShort[1]};
						}

					}

					// The same 4-byte gathering from this clip, stopping at writeLength.
					byte[] mixBuffer = null;
					while ((mixBuffer == null || mixBuffer.length != (BYTES_PER_SAMPLE * 2)) //
							&& pcmData.position() < writeLength) {

						byte[] newShort = null;
						if (requiresManipulation) {
							newShort = readSampleBytes(pcmData, bytesPerSample, channels);
						}

						if (newShort == null) {
							newShort = new byte[2];
							pcmData.get(newShort);
						}

						if (mixBuffer == null) {
							mixBuffer = newShort;
						} else {
							mixBuffer = new byte[]{//
									mixBuffer[0], mixBuffer[1], newShort[0],
									newShort[1]};
						}

					}

					// Both sides gave two samples, so each of the two positions is mixed.
					if (mixHigh.length == 4 && mixBuffer.length == 4) {
						for (int i = 0; i < 4; i = i + 2) {

							short mixedSample = AudioConverter.mixSamples(//
									mixHigh[i], mixHigh[(i + 1)], //
									mixBuffer[i], mixBuffer[(i + 1)], //
									1f,
									amplify,
									ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN
							);

							byte[] mixedBytes = AudioConverter.shortToBytes(mixedSample, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);

							newData.put(mixedBytes);

						}

					} else {
						// only one sample of each side can be mixed, the rest is written as it is
						short mixedSample = AudioConverter.mixSamples(//
								mixHigh[0], mixHigh[(1)], //
								mixBuffer[0], mixBuffer[(1)], //
								1f,
								amplify,
								ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN
						);

						byte[] mixedBytes = AudioConverter.shortToBytes(mixedSample, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);

						newData.put(mixedBytes);

						if (mixHigh.length == 4) {// remaining inserted sample
							short s = AudioConverter.bytesToShort(mixHigh[2], mixHigh[3], ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
							// apply the input gain before writing
							s *= amplify;
							newData.put(AudioConverter.shortToBytes(s, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN));

						}

						if (mixBuffer.length == 4) {// remaining own sample
							newData.put(mixBuffer[2]);
							newData.put(mixBuffer[3]);
						}
					}
				} else if (inputClip.pcmData.position() < readEnd) {
					// Only the input still has data: it is copied with the gain applied.
					byte[] pair = null;
					if (requiresManipulation) {
						pair = readSampleBytes(inputClip.pcmData, inputClip.bytesPerSample, inputClip.channels);
					}
					if (pair == null) {
						pair = new byte[(BYTES_PER_SAMPLE)];
						inputClip.pcmData.get(pair);
					}
					for (int i = 0; i < pair.length; i = i + 2) {
						short s = AudioConverter.bytesToShort(pair[i], pair[i + 1], ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);

						// apply the input gain before writing
						s *= amplify;
						newData.put(AudioConverter.shortToBytes(s, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN));
					}
				} else if (pcmData.position() < writeLength) {
					// Only this clip still has data: it is copied unchanged.
					byte[] pair = null;
					if (requiresManipulation) {
						pair = readSampleBytes(pcmData, bytesPerSample, channels);
					}
					if (pair == null) {
						newData.put(pcmData.get());
					} else {
						newData.put(pair);
					}
				}
			}
		}
		// reset positions
		((Buffer) pcmData).rewind();
		((Buffer) inputClip.pcmData).rewind();

		// switch to the channels/samplesize of greater quality
		channels = channels > inputClip.channels ? channels : inputClip.channels;
		bytesPerSample = bytesPerSample > inputClip.bytesPerSample ? bytesPerSample : inputClip.bytesPerSample;
		pcmData = newData;
		
		
		this.sourceName = "new";
		this.modified = this.modified && inputClip.modified;
		updateWaveform();
	}
	
	/**
	 * Keeps only secondsStart..secondsEnd of the clip. For example, 1.0–1.5 s of mono 44100 Hz
	 * starts at byte 88200 and keeps 22050 frames (44100 bytes).
	 */
	public void cut(double secondsStart, double secondsEnd)
	{
		AnalyticsTracker.getInstance().track("编辑", "操作-剪切", "");
		pushUndoState();
		int readOffset = (int) (sampleRate * secondsStart) * BYTES_PER_SAMPLE * channels;
		int newLength = (int) ((secondsEnd - secondsStart) * sampleRate);
		((Buffer) pcmData).rewind();
		((Buffer) pcmData).position(readOffset);
		ByteBuffer newData = ByteBuffer.allocate(newLength * channels * BYTES_PER_SAMPLE);

		// Stops early if the source runs out; newData's position then marks only the copied bytes,
		// so updateWaveform counts only those frames.
		while (newData.hasRemaining() && pcmData.hasRemaining()) {
			newData.put(pcmData.get());
		}
		((Buffer) pcmData).rewind();
		// updateWaveform reads this buffer's position as the data length.
		pcmData = newData;
		this.sourceName = "new";
		updateWaveform();
	}
	
	/**
	 * Removes secondsStart..secondsEnd by copying everything around it into a smaller buffer.
	 */
	public void deleteRange(double secondsStart, double secondsEnd)
	{
		pushUndoState();
		int deleteBegin = (int) (secondsStart * sampleRate) * BYTES_PER_SAMPLE * channels;
		int deleteBeginEnd = (int) (secondsEnd * sampleRate) * channels * BYTES_PER_SAMPLE;

		((Buffer) pcmData).rewind();
		int currentSize = (frameCount * channels * BYTES_PER_SAMPLE);
		int newSize = currentSize - (deleteBeginEnd - deleteBegin);
		// If nothing would remain, the clip data is left as it was.
		if (newSize <= 0) {
			return;
		}
		
		ByteBuffer newData = ByteBuffer.allocate((frameCount * channels * BYTES_PER_SAMPLE) - (deleteBeginEnd - deleteBegin));

		// When the source reaches deleteBegin it skips to deleteBeginEnd: 40 bytes with 8..20
		// removed give 28 bytes, 0..7 then 20..39.
		while (newData.hasRemaining()) {
			if (pcmData.position() == deleteBegin) {
				((Buffer) pcmData).position(deleteBeginEnd);
			}
			newData.put(pcmData.get());
		}
		((Buffer) pcmData).rewind();

		pcmData = newData;
		this.sourceName = "new";
		
		updateWaveform();
	}
	
	/**
	 * Restores the most recent snapshot after saving the current state for redo; updateWaveform
	 * then derives frameCount from the restored buffer's position.
	 */
	public void undo()
	{
		AnalyticsTracker.getInstance().track("编辑", "操作-撤销", "");
		if (undoStack != null && undoStack.size() != 0) {
			// Save current state in case of redo
			pushRedoState();
			// Last pushed snapshot; its buffer and format fields replace the current ones.
			UndoSnapshot undoState = undoStack.remove(undoStack.size() - 1);
			pcmData = undoState.getPcmData();
			sourceName = undoState.getSourceName();
			channels = undoState.getChannels();
			bytesPerSample = undoState.getBytesPerSample();
			sampleRate = undoState.getSampleRate();
			
			updateWaveform();
		}
	}
	
	public void redo()
	{
		AnalyticsTracker.getInstance().track("编辑", "操作-反撤销", "");
		if (redoStack == null || redoStack.size() == 0) {
			return;
		}

		// The current state goes straight onto the undo stack instead of through pushUndoState, so
		// the remaining redo entries are kept.
		int length = (frameCount * channels * BYTES_PER_SAMPLE);
		undoStack.add(UndoSnapshot.capture(sampleRate, channels, bytesPerSample, pcmData, length, sourceName));

		UndoSnapshot redoState = redoStack.remove(redoStack.size() - 1);
		pcmData = redoState.getPcmData();
		sourceName = redoState.getSourceName();
		channels = redoState.getChannels();
		bytesPerSample = redoState.getBytesPerSample();
		sampleRate = redoState.getSampleRate();

		updateWaveform();
	}

	
	private void setProgressListener(ProgressCallback listener)
	{
		progressListener = listener;
	}
	
	/**
	 * Decodes the first audio track into pcmData and then resamples or builds the waveform. The
	 * loop feeds compressed samples to the codec, collects PCM output, and stops at end of stream
	 * or once the expected number of frames is reached. Progress runs 0–40 % for decoding when
	 * resampling follows and 0–100 % otherwise. progress must not be null.
	 */
	private void decodeFile(File inputFile,ProgressListener progress)  throws Exception
	{
		MediaExtractor extractor = new MediaExtractor();
		// Clips loaded from files start unmodified; recordings start modified.
		modified = false;
		
		sourceFile = inputFile;
		String path = sourceFile.getPath();
		// The extension keeps the file name's original case, unlike the lower-cased check in open.
		String[] components = path.split("\\.");
		sourceName = sourceFile.getName();
		fileExtension = components[components.length-1];
		// Used only for progress and growth estimates.
		fileSize = (int) sourceFile.length();
		
		extractor.setDataSource(sourceFile.getPath());
		
		int numTracks = extractor.getTrackCount();
		// find and select the first audio track present in the file.
		int i;
		MediaFormat format = null;
		// The first track whose MIME type starts with "audio/" is selected; format is left holding
		// that track's format.
		for (i = 0; i < numTracks; i++) {
		    format = extractor.getTrackFormat(i);
		    if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
		        extractor.selectTrack(i);
		        break;
		    }
		}
		// The loop ran to the end without a break, so no track was audio.
		if (i == numTracks) {
		    throw new NoAudioTrackException("No audio track found in " + sourceFile);
		}
		this.channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		this.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		// A missing "bit-width" key counts as 16 bits, giving bytesPerSample 2.
		this.bytesPerSample = (format.containsKey("bit-width") ? format.getInteger("bit-width") : 16) / 8;
		Logger.info("ReadFile mChannels:"+channels);

		int maxByteSize = 0;
		byte[] byteBuf = null;
		int resampleCount = 0;
		int loadPercent = 0;
		int decodePercent = 40;
		int audioByteRead = 0;
		// Expected frame count from the track duration in microseconds, rounded: 2,500,000 µs at
		// 44100 Hz gives 110250.
		int durationFrames = (int) (format.getLong(MediaFormat.KEY_DURATION) / 1e6f * sampleRate + .5f);
		// Create decoder
		MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
		codec.configure(format, null, null, 0);
		codec.start();
		
		// Buffer arrays indexed by the indices that the dequeue calls return.
		ByteBuffer[] codecInputBuffers  = codec.getInputBuffers();
		ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
		
		// start decode loop
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

		// Output and input dequeues wait at most 100 µs, so the loop alternates between feeding
		// and draining.
		long timeoutUs = 100;
		final long DEQUEUE_INFO_TIMEOUT_US = 100;
		boolean endOfInputFile = false;
		boolean firstOutput = true;
		// Starts at 1 MiB and grows below as output arrives.
		this.pcmData = ByteBuffer.allocate(1024 * 1024);
		// Decoding fills 40% of the progress when resampling follows
		if (sampleRate != AudioClip.SAMPLE_RATE) {
			decodePercent = 40;
		} else {
			decodePercent = 100;
		}

		while (true) {
			// An input buffer is dequeued on every pass; it is used only until end of input is
			// queued.
			int inputBufIndex = codec.dequeueInputBuffer(DEQUEUE_INFO_TIMEOUT_US);
			if (!endOfInputFile && inputBufIndex >= 0) {
				int sampleSize = extractor.readSampleData(codecInputBuffers[inputBufIndex], 0 /* offset */);
				// Only the very first sample read is checked, because firstOutput is cleared
				// after the first input buffer. The skipped bytes still count toward progress.
				if (firstOutput && format.getString(MediaFormat.KEY_MIME).equals("audio/mp4a-latm") && sampleSize == 2) {
					// Skip a leading two-byte AAC sample
					extractor.advance();
					audioByteRead += sampleSize;
				} else {
					// A negative size means the extractor has no more samples, so an empty
					// end-of-stream buffer is queued.
					if (sampleSize < 0) {
						codec.queueInputBuffer(inputBufIndex, 0 /* offset */, 0 /* sampleSize */, -1 /* timeUs */,
						MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						endOfInputFile = true;
					} else {
						codec.queueInputBuffer(inputBufIndex, 0 /* offset */, sampleSize,
							extractor.getSampleTime() /* timeUs */,0 /* flags */);
						extractor.advance();
						audioByteRead += sampleSize;
						// Fraction of the file's bytes read so far, an approximate measure of
						// decode progress.
						float timeRatio = (float) (audioByteRead) / fileSize;
						// A callback returning false aborts: codec and extractor are released and
						// the method returns with the partially decoded data and no waveform.
						if(progressListener != null && !progressListener.onProgress(timeRatio)) {
							extractor.release();
							codec.stop();
							codec.release();
							return;
						}

						// The percent is reported only when it rises.
						if (progress != null) {
							loadPercent = (int) (timeRatio * decodePercent);
							if (loadPercent > resampleCount) {
								progress.onProgress(loadPercent);
								resampleCount = loadPercent;
							}
						}
					}
				}
				firstOutput = false;
			}
			int res = codec.dequeueOutputBuffer(info, timeoutUs);
			if (res >= 0) {
				int outputBufIndex = res;
				// Ignore empty output buffers.
				if (info.size > 0) {
					  // The copy array grows to the largest output size seen so far and is reused.
					  if (maxByteSize < info.size) {
			                maxByteSize = info.size;
			                byteBuf = new byte[maxByteSize];
			            }
					codecOutputBuffers[outputBufIndex].get(byteBuf, 0, info.size);
					((Buffer) codecOutputBuffers[outputBufIndex]).clear();

					// Grows the buffer to an estimate of the full size, scaled from the share of
					// the file read so far plus 20 %. For example, 4 MiB decoded after a quarter
					// of the file gives 4 × 4 × 1.2 = 19.2 MiB. At least 5 MiB of head room beyond
					// this output is kept.
					if (pcmData.remaining() < info.size) {
						int position = this.pcmData.position();
						int newSize = (int) (position * (1.0 * fileSize / audioByteRead) * 1.2);
						if (newSize - position < info.size + 5 * (1024 * 1024)) {
							newSize = position + info.size + 5 * (1024 * 1024);
						}
						ByteBuffer newDecodedBytes = null;
						// Try to allocate memory, retrying up to 10 times on OOM.
						int tryNumber = 0;
						// Retries the allocation up to 10 times on OutOfMemoryError.
						while (tryNumber < 10) {
							try {
								newDecodedBytes = ByteBuffer.allocate(newSize);
								break;
							} catch (java.lang.OutOfMemoryError e) {
								tryNumber++;
								continue;
							}
						}

						// After 10 failures, decoding stops with the data gathered so far.
						if (tryNumber == 10) {
							break;
						}

						((Buffer) this.pcmData).rewind();
						// After the rewind the whole old buffer is copied, because its limit is
						// its capacity; the position is then restored so appending continues.
						newDecodedBytes.put(this.pcmData);
						this.pcmData = newDecodedBytes;
						((Buffer) this.pcmData).position(position);
					}
					pcmData.put(byteBuf, 0, info.size);
					// The output buffer goes back to the codec only after its bytes were copied.
					codec.releaseOutputBuffer(outputBufIndex, false /* render */);
				}
			} else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				// The codec replaced its output buffers, so the array is fetched again before the
				// next index is used.
				codecOutputBuffers =  codec.getOutputBuffers();
			}
			// End of stream on the output side ends the loop.
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				break;
			}
			// Also stops once the decoded bytes reach the expected frame count from the track
			// duration.
			if (pcmData.position() / (channels * BYTES_PER_SAMPLE) >= durationFrames) {
				break;
			}
		}
		// clean up
		extractor.release();
		codec.stop();
		codec.release();
		try {
			// Both paths read pcmData's position as the decoded length.
			if (sampleRate != AudioClip.SAMPLE_RATE) {
				resampleTo(sampleRate,progress);
			} else {
				updateWaveform();
			}
		} catch (OutOfMemoryError e) {
			throw new Exception("ReadFile Error!");
		} catch (Exception e) {
			throw new Exception("ReadFile Error!");
		}
		progress.onProgress(100);
	}

	/**
	 * Ends the recording loop after its current read; without finishRecording, startRecording then
	 * returns without building peaks.
	 */
	public void stop() {
		stopped.set(true);
	}

	public boolean getStopped() {
		return stopped.get();
	}

	public boolean getCancelled() {
		return cancelled.get();
	}

	public void finishRecording()
	{
		stopRequested.set(true);

		// With no recording loop running, peaks are built here; otherwise the loop sees
		// stopRequested and builds them itself.
		if(stopped.get())
		{
			buildPeaks();
		}
	}


	/*
	 * cancel() cancels the recording.
	 */
	public void cancel() {
		cancelled.set(true);
	}

	public boolean getModified()
	{
		return modified;
	}

	/**
	 * Records mono 16-bit audio at SAMPLE_RATE into pcmData and blocks until stop, finishRecording
	 * or cancel is called from another thread. The first call sets up metadata and a 20-second
	 * buffer; later calls append to it. The first 11 reads are checked for signal, and silence
	 * throws. Progress reports elapsed seconds.
	 */
	public void startRecording() throws Exception{
		if(!recordingInitialized)
		{
			// Without a listener nothing is set up and no recording happens.
			if(progressListener == null)
			{
				return;
			}
			//Initialize recording metadata
			modified = true;
			sourceFile = null;
			fileExtension = "raw";
			sourceName = "new";
			fileSize = 0;


			// Recording is mono 16-bit at SAMPLE_RATE, whatever the clip held before.
			sampleRate = SAMPLE_RATE;
			bytesPerSample = BYTES_PER_SAMPLE;
			channels = 1;

			recordBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, PCM_16BIT_ENCODING);

			//Guarantee a buffer of at least 1 second
			if(recordBufferSize < sampleRate * BYTES_PER_SAMPLE)
			{
				// One second: 44100 × 2 = 88200 bytes.
				recordBufferSize = sampleRate * BYTES_PER_SAMPLE;
			}


			// 20 × 88200 = 1,764,000 bytes.
			pcmData = ByteBuffer.allocate(20 * (sampleRate * BYTES_PER_SAMPLE)); // Start with 20 seconds
			// The byte order is set before asShortBuffer, because a view takes the buffer's order
			// when it is created.
			pcmData.order(ByteOrder.LITTLE_ENDIAN);
			shortSamples = pcmData.asShortBuffer();
			recordingInitialized = true;
		}

		// Clears the flags left by an earlier stop so the loop can run again.
		stopRequested.set(false);
		stopped.set(false);

		boolean hasNoise = false;
		long noiseCount = 0;
		//Fixed 1024 buffer
		short[] buffer = new short[1024];
		// A new AudioRecord is opened on each call and released when the loop ends.
		AudioRecord inputStream = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate, AudioFormat.CHANNEL_IN_MONO,PCM_16BIT_ENCODING,recordBufferSize);
		inputStream.startRecording();
		do {
			//Switch to new buffer if buffer is full
			if(shortSamples.remaining() < buffer.length)
			{
				// Grows by 10 seconds (882,000 bytes) whenever fewer than 1024 shorts of room
				// remain.
				int newSize = pcmData.capacity() + 10 * (sampleRate * BYTES_PER_SAMPLE);

				ByteBuffer newShortSamples;
				// On OutOfMemoryError the loop ends, keeping what was recorded.
				try
				{
					newShortSamples = ByteBuffer.allocate(newSize);
				}
				catch(OutOfMemoryError e)
				{
					//Keep what we have
					break;
				}

				// The short view's position is the real write point, because writes through it do
				// not move pcmData's own position.
				int position = shortSamples.position();
				((Buffer) pcmData).rewind();
				newShortSamples.put(pcmData);
				pcmData = newShortSamples;
				// A freshly allocated buffer is big-endian, so the order is set again before the
				// new view is made.
				pcmData.order(ByteOrder.LITTLE_ENDIAN);
				((Buffer) pcmData).rewind();

				shortSamples = pcmData.asShortBuffer();
				((Buffer) shortSamples).position(position);

			}
			// Fills the 1024-short buffer from the microphone.
			inputStream.read(buffer,0,buffer.length);

			//Check the level of the buffer read after the first 10 reads
			if(!hasNoise)
			{
				// The level is the mean square in decibels, 10·log10(Σs² / 1024); a value above 0
				// needs a mean square above 1.
				long streamSum = 0;
				for(int i = 0; i < buffer.length; i++)
				{
					// Each product fits in an int (at most 32768² = 1,073,741,824) and is summed
					// in a long.
					streamSum += buffer[i] * buffer[i];
				}


				double streamMagnitude = 10 * Math.log10((double)streamSum / buffer.length);

				noiseCount++;

				// The check acts on the 11th read, because noiseCount is incremented first.
				if(noiseCount > 10)
				{


					Logger.info("分贝值:"+streamMagnitude+" "+(streamMagnitude > 0));
					if(streamMagnitude > 0)
					{
						// Found noise
						hasNoise = true;
					}
					else
					{
						// The recorder is stopped and released before throwing the localized
						// error.
						Object message = MyApp.getAppContext().getResources().getText(R.string.record_error);
						inputStream.stop();
						inputStream.release();
						throw new Exception(message.toString());
					}
				}

			}

			// The last read is stored even when a stop or cancel follows.
			shortSamples.put(buffer);

			// Either flag ends the loop before the next read.
			if(this.stopRequested.get() || this.cancelled.get())
			{
				break;
			}

			//Update time counter
			progressListener.onProgress(((float)shortSamples.position()) / sampleRate);

		} while(!this.stopped.get());
		// The recorder is released on every normal exit from the loop.
		inputStream.stop();
		inputStream.release();
		// See if we broke out of the loop just because we requested a cancellation
		if (cancelled.get())
		{
			// A cancelled recording keeps its samples but gets no peaks.
			return;
		}

		//See if we broke out of a loop because we requested a stop
		if(stopped.get() && !stopRequested.get())
		{
			// stop without finishRecording also returns without peaks.
			return;
		}

		//At this point we have the raw PCM data and can handle it as if we had loaded a file therefore everything needs to be initialized properly
		buildPeaks();
	}

	/**
	 * Builds mono waveform columns from the recorded shorts and notifies a WaveformListener.
	 * Unlike updateWaveform, it neither averages channels nor fills widths and offsets.
	 */
	private void buildPeaks()
	{
		// Recordings are mono, so the count of shorts written equals the frame count.
		frameCount = shortSamples.position();
		((Buffer) shortSamples).rewind();
		((Buffer) pcmData).rewind();

		samplesPerFrame = (sampleRate * 16) / 1000; // Samples in 16 ms
		// Rounded up below: 5000 frames give 4 full columns plus 1 partial, 5 in all.
		columnCount = (frameCount / getFrameSamples());

		if(frameCount % getFrameSamples() != 0)
		{
			columnCount++;
		}
		heights = new int[columnCount];


		// Widths and offsets are filled only by updateWaveform.
		frameWidths = null;
		frameOffsets = null;
		for (int i = 0; i < columnCount; i++)
		{
			// Starts at -1; samples past the end count as 0.
			int value = -1;
			for (int j = 0; j < getFrameSamples(); j++)
			{
				int sample = 0;
				if(shortSamples.remaining() > 0)
				{
					// Math.abs on a short promotes to int, so -32768 yields 32768.
					sample = Math.abs(shortSamples.get());
				}
				if (value < sample) {
					value = sample;
				}

			}

			// A peak of 32768 gives 181.
			heights[i] = (int) Math.sqrt(value);          // Scale down by the square root. Makes for a much better looking waveform
		}
		((Buffer) shortSamples).rewind();


		//Notify the UI
		if(progressListener instanceof WaveformListener)
		{
			((WaveformListener)progressListener).onWaveformReady(this);
		}
	}

	/**
	 * Writes one tab-separated line per frame with the time in seconds and then each channel's
	 * sample, under media/audio/debug/ in external storage.
	 */
	private void writeSamplesTsv(String outputFilename){
		BufferedWriter tsvFileWriter = null;
		// The external storage root is the base of the output path.
		String outputFullFileName = Environment.getExternalStorageDirectory().getPath();

		if (!outputFullFileName.endsWith("/")) {
			outputFullFileName += "/";
		}

		final String basePath = outputFullFileName;
		outputFullFileName += "media/audio/debug/";

		final File outputDir = new File(outputFullFileName);
		outputDir.mkdirs();

		// Fall back to the storage root when the debug folder is missing
		if (!outputDir.isDirectory()) {
			// If the debug folder cannot be made, the file goes in the storage root.
			outputFullFileName = basePath;
		}

		// Null or empty names fall back to samples.tsv.
		if (outputFilename == null || outputFilename.isEmpty()) {
			outputFilename = "samples.tsv";
		}

		outputFullFileName = outputFullFileName + outputFilename;
		final File tsvFile = new File(outputFullFileName);
		((Buffer) this.shortSamples).rewind();
		try {
			tsvFileWriter = new BufferedWriter(new FileWriter(tsvFile));

			// Reads channels shorts per frame, so frameCount must match the data in the view.
			for (int i = 0; i < this.frameCount; i++) {
				// write time
				String data = Float.toString((float)i / (float)this.sampleRate);

				// write samples
				for (int j = 0; j < this.channels; j++) {
					// One sample per channel is appended to the line, in order.
					data = data + "\t" + (int)this.shortSamples.get();
				}

				tsvFileWriter.write(data + "\n");
			}
		} catch (IOException e) {
			Logger.error("Ringdroid", "Failed to create the sample TSV file.");
			Logger.error("Ringdroid", this.stackTraceOf(e));
		}

		if (tsvFileWriter != null) {
			try {
				tsvFileWriter.close();
			} catch (Exception e) {
				Logger.error("Ringdroid", "Failed to close sample TSV file.");
				Logger.error("Ringdroid", this.stackTraceOf(e));
			}
		}
		((Buffer) this.shortSamples).rewind();
	}
	/**
	 * Writes the debug dump under the default file name.
	 */
	private void dumpSamples()
	{
		writeSamplesTsv(null);
	}
	/**
	 * Renders the exception's stack trace as a string for the log.
	 */
	private String stackTraceOf(Exception e){
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
	/**
	 * Converts the decoded data from the source rate to SAMPLE_RATE with 2-byte samples on both
	 * sides. The sampleRate parameter shadows the field and holds the source rate.
	 */
	private void resampleTo(int sampleRate,final ProgressListener progress) throws IOException
	{
		// Output starts with 1 MiB.
		int tempDataLength = 1024 * 1024;
		ByteBuffer tempData = ByteBuffer.allocate(tempDataLength);

		// Right after decoding, the position marks the end of the decoded bytes.
		int shortBufferLength = pcmData.position();
		((Buffer) pcmData).rewind();

		PcmSource source = new PcmSource(pcmData, shortBufferLength);
		PcmSink target = new PcmSink(tempData);

		// Source and target rates, sample widths, channel count and byte length go to the writer.
		new ResampleWriter(source, target,
		                             sampleRate, SAMPLE_RATE,
		                             BYTES_PER_SAMPLE, BYTES_PER_SAMPLE,
		                             channels,
		                             shortBufferLength, 0.0, 0, false,
		                             new ProgressListener() {
			@Override
			public void onProgress(int percent) {
				// Maps resampling progress onto the 40–100 % band after decoding: 50 % becomes 70.
				progress.onProgress(40 + (60 * percent / 100 ));
			}

			@Override
			public void onComplete() {
			}

			@Override
			public void onStageChanged(int stage) {

			}
		});
        // The field is updated only after resampling, so updateWaveform sees the new rate.
        this.sampleRate = SAMPLE_RATE;
        // updateWaveform reads this buffer's position as the data length.
        pcmData = target.getBuffer();

		updateWaveform();
	}
	
	/**
	 * Recomputes frameCount, the little-endian short view and per-column peak heights, widths and
	 * offsets from pcmData. Callers must leave pcmData's position at the end of the data; it is
	 * rewound here.
	 */
	private void updateWaveform()
	{
		// 176400 bytes of stereo give 44100 frames.
		frameCount = pcmData.position() / (channels * AudioClip.BYTES_PER_SAMPLE);

		samplesPerFrame = (sampleRate * 16) / 1000; // Samples in 16 ms

		((Buffer) pcmData).rewind();
		// The order is set before the view is made, so shorts read as little-endian.
		pcmData.order(ByteOrder.LITTLE_ENDIAN);
		shortSamples = pcmData.asShortBuffer();

		// Rounded up for a partial last column, as in buildPeaks.
		columnCount = (frameCount / getFrameSamples());

		if(frameCount % getFrameSamples() != 0)
		{
			columnCount++;
		}
		heights = new int[columnCount];
		frameWidths = new int[columnCount];
		frameOffsets = new int[columnCount];

		// 1024 / 44100 ≈ 0.02322.
		float samplesPerFrameMs = (float) getFrameSamples() / sampleRate;
		// 1000 / 8 is integer 125: (int)(705 × 125 × 0.02322) = 2046 at 44100 Hz.
		int framePixelWidth = (int) (samplesPerFrame * (1000 / 8) * samplesPerFrameMs);
		for (int i = 0; i < columnCount; i++)
		{
			int value = -1;
			for (int j = 0; j < getFrameSamples(); j++)
			{
				int sample = 0;
				// Absolute samples of a frame are averaged over channels: stereo (100, -300) gives
				// 200.
				for (int c = 0; c < channels; c++)
				{
					if(shortSamples.remaining() > 0)
					{

						sample += Math.abs(shortSamples.get());
					}
				}
				// Each frame's average is compared to find the column peak.
				sample /= channels;

				if (value < sample)
				{
					value = sample;
				}
			}


			heights[i] = (int) Math.sqrt(value);          // Scale down by the square root. Makes for a much better looking waveform
			frameWidths[i] = framePixelWidth;
			// Computed per column rather than summed: column 2 gives (int)(88125 × 2 × 0.02322) =
			// 4092.
			frameOffsets[i] = (int) (samplesPerFrame * (1000 / 8) * i * samplesPerFrameMs);
		}
		((Buffer) shortSamples).rewind();

	}
    
    /**
     * Checked by insert and mix before any change, so a false result throws before an undo
     * snapshot is pushed.
     */
    private boolean isCompatibleWith(AudioClip inputClip)
    {
    	// Differing channel counts where one side has more than 2 channels cannot be combined, there is no downmix method
    	if (channels != inputClip.channels && (channels > 2 || inputClip.channels > 2))
    	{
    	    return false;
    	}
    	if (bytesPerSample != inputClip.channels && (bytesPerSample > 2 || inputClip.channels > 2))
    	{
    	    return false;
    	}
    	return true;
        
    }
	
	// push to undo stack and clear redo stack
	private void pushUndoState() {
		
		// A new edit discards every redo entry.
		redoStack.clear();
		// With 20 entries stored, the entry at index 1 is dropped before the add, so the stack
		// stays at 20 and keeps the entry at index 0.
		if(undoStack.size() > 19)
		{
			undoStack.remove(1);
		}
		// Snapshot length in bytes from frameCount, so it depends on the last updateWaveform.
		int length = (frameCount * channels * BYTES_PER_SAMPLE);
		undoStack.add(UndoSnapshot.capture(sampleRate, channels, this.bytesPerSample, pcmData, length, sourceName));
	}

	/**
	 * Captures the current state the same way for redo.
	 */
	private void pushRedoState() {
		int length = (frameCount * channels * BYTES_PER_SAMPLE);
		redoStack.add(UndoSnapshot.capture(sampleRate, channels, bytesPerSample, pcmData, length, sourceName));
	}

	/**
	 * Export the frames between startFrame and maxFrame to a file in the
	 * requested format, reporting progress (0-100) to the listener.
	 */
	public void exportFormat(File outFile, AudioConfig.ExportFormat format,
	                         AudioConfig.ExportOptions options,
	                         int startFrame, int maxFrame,
	                         ProgressListener listener)
			throws IOException {
		// Frame indices count waveform columns of 1024 samples: frame 10 is 10 × 1024 / 44100 ≈
		// 0.232 s.
		float startTime = ((float) startFrame * getFrameSamples()) / sampleRate;
		float endTime = ((float) maxFrame * getFrameSamples()) / sampleRate;

		switch (format) {
			case M4A:
				exportM4aWithProgress(outFile, startTime, endTime, false, listener);
				break;
			case WAV:
				exportWavWithProgress(outFile, startTime, endTime, false, listener);
				break;
			// Formats other than M4A and WAV write nothing.
			default:
				break;
		}
	}

	/**
	 * Exports numFrames frames starting at startFrame as m4a.
	 */
	public void exportM4aFrames(File outFile, int startFrame, int numFrames) throws IOException {
		// The same column-to-seconds conversion as exportFormat.
		float startTime = ((float) startFrame * getFrameSamples()) / sampleRate;
		float endTime = ((float) (startFrame + numFrames) * getFrameSamples()) / sampleRate;
		exportM4a(outFile, startTime, endTime);
	}

	/** Exports m4a file clipped close to the time values specified.
	 * Mono audio is encoded as stereo.
	 *
	 * @param outputFile 想要保存的文件
	 * @param startTime the start time in seconds (Note: not frame count!)
	 * @param endTime the end time in seconds (Note: not frame count!)
	 */
	public void exportM4a(File outputFile, float startTime, float endTime)
			throws IOException {
		// Buffers the whole AAC stream in memory, then writes the header from the collected frame
		// sizes followed by the data. Input is fed in blocks of 1024 frames with 2048 extra frames
		// of silence.
		int startOffset = (int) (sampleRate * startTime) * BYTES_PER_SAMPLE * channels;
		float duration = endTime - startTime;
		int numSamples = (int) (sampleRate * duration);

		// Mono is encoded as two channels.
		int rawOutputChannels = channels == 1 ? 2 : channels;
		// 64 kbit/s per channel: 128000 for two channels.
		int bitRate = 64000 * rawOutputChannels;

		MediaCodec aacEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
		MediaFormat outputFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, rawOutputChannels);
		outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		aacEncoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		aacEncoder.start();
		// Duration × bytes per second × 1.1: 10 s at 128000 bit/s gives 176000 bytes.
		int aacBufferSize = (int) (duration * (bitRate / 8) * 1.1);
		ByteBuffer aacBuffer = ByteBuffer.allocate(aacBufferSize);
		ByteBuffer[] encoderInputBuffers = aacEncoder.getInputBuffers();
		ByteBuffer[] encoderOutputBuffers = aacEncoder.getOutputBuffers();
		MediaCodec.BufferInfo encoderOutputInfo = new MediaCodec.BufferInfo();
		// 1024 frames × 2 channels × 2 bytes = 4096.
		byte[] inputBytes = new byte[1024 * rawOutputChannels * 2];
		((Buffer) pcmData).position(startOffset);

	    // Extra frames fed as silence after the data.
	    final int ENCODER_SILENCE_PADDING_SAMPLES = 2048;
		// Frames still to feed, padding included; each queued block takes off 1024.
		int sampleBuffer = (numSamples +
			ENCODER_SILENCE_PADDING_SAMPLES);
		// Array slots for frame sizes, with an extra slot when the count is not a multiple of
		// 1024.
		int frameEstimate = sampleBuffer / 1024 + 1;
	    int[] frameSizes =
	    		new int[sampleBuffer % 1024 != 0 ? frameEstimate + 1 : frameEstimate];
		int
		byteCount           = 0,
		maxOutputSize       = 0,
		atFrame             = 0;

		byte[] srcBuffer = null;

		boolean sawInputEOS = false;
		while (true) {
			// Dequeues time out after 100 µs, so input and output alternate.
			int inputBufIndex = aacEncoder.dequeueInputBuffer(100);

			if (!sawInputEOS && inputBufIndex >= 0) {
				// Once the frame budget is used up, an empty end-of-stream buffer is queued.
				if (sampleBuffer <= 0) {
					// There are no samples left
					aacEncoder.queueInputBuffer(inputBufIndex,
							0, 0,
							-1,
							MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					sawInputEOS = true;
				} else {
					((Buffer) encoderInputBuffers[inputBufIndex]).clear();

					if (inputBytes.length > encoderInputBuffers[inputBufIndex].remaining()) {
						continue;
					}

					// Mono samples fill half of the stereo input buffer
					int readLength = channels == 1 ? inputBytes.length / 2 : inputBytes.length;
					// Near the end, bytes past the available data are zeroed: with 100 bytes left
					// of 4096, bytes 100..4095 are silence.
					if (pcmData.remaining() < readLength) {
						// The last block contains less samples, pad it with silence
						for (int i = pcmData.remaining(); i < readLength; i++) {
							inputBytes[i] = 0;
						}

						pcmData.get(inputBytes, 0, pcmData.remaining());
					}
					else {
						pcmData.get(inputBytes, 0, readLength);
					}

					if (channels == 1) {
						// Duplicate every mono sample into left and right.
						// Walk backwards so unread samples are not overwritten.
						for (int i = readLength - 1; i >= 1; i -= 2) {
							// With 4 bytes (samples s0, s1): i=3 writes s1 to bytes 4..7 as left
							// and right, then i=1 writes s0 to bytes 0..3.
							inputBytes[2 * i + 1] = inputBytes[i]; // Right Channel, MSB
							inputBytes[2 * i] = inputBytes[i - 1]; // Right Channel, LSB

							inputBytes[2 * i - 1] = inputBytes[2 * i + 1]; // Left Channel, MSB
							inputBytes[2 * i - 2] = inputBytes[2 * i]; // Left Channel, LSB
						}
					}

					// one block of 1024 samples was consumed
					sampleBuffer -= 1024;
					encoderInputBuffers[inputBufIndex].put(inputBytes);

					// Block k starts at k × 1024 / rate seconds: block 1 is 23219 µs.
					long presentationTimeUs = (long) (atFrame * 1024 * 1E06 / sampleRate);
					atFrame++;
					aacEncoder.queueInputBuffer(inputBufIndex,
							0,
							inputBytes.length,
							presentationTimeUs,
							0);
				}
			}

			// Deal with encoded output frames
			int outputBufIndex = aacEncoder.dequeueOutputBuffer(encoderOutputInfo, 100);

			// Codec config output is released without being stored.
			if (outputBufIndex >= 0 && (encoderOutputInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
				// The codec config is no frame: the header carries it.
				aacEncoder.releaseOutputBuffer(outputBufIndex, false);
			} else if (outputBufIndex >= 0 && encoderOutputInfo.size > 0 && encoderOutputInfo.presentationTimeUs >= 0) {
				// Frame
				if (byteCount < frameSizes.length) {
					// byteCount counts stored frame sizes and stops at the array's length.
					frameSizes[byteCount++] = encoderOutputInfo.size;
				}

				if (maxOutputSize < encoderOutputInfo.size) {
					maxOutputSize = encoderOutputInfo.size;
					// The copy array grows to the largest encoded frame seen.
					srcBuffer = new byte[maxOutputSize];
				}

				encoderOutputBuffers[outputBufIndex].get(srcBuffer,
						0,
						encoderOutputInfo.size);

				((Buffer) encoderOutputBuffers[outputBufIndex]).clear();

				aacEncoder.releaseOutputBuffer(outputBufIndex, false);

				// When the next frame does not fit, the buffer grows by 20 % and the bytes written
				// so far are copied.
				if (aacBuffer.remaining() < encoderOutputInfo.size) {
					// Grow the buffer by 20%
					aacBufferSize = (int) (aacBufferSize * 1.2);
					ByteBuffer newEncodedBytes = ByteBuffer.allocate(aacBufferSize);
					int position = aacBuffer.position();
					((Buffer) aacBuffer).rewind();
					newEncodedBytes.put(aacBuffer);
					((Buffer) newEncodedBytes).position(position);
					aacBuffer = newEncodedBytes;
				}

				aacBuffer.put(srcBuffer, 0, encoderOutputInfo.size);
			} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				encoderOutputBuffers = aacEncoder.getOutputBuffers();
			}

			// End of stream: the encoder is released and the file is written.
			if ((encoderOutputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				int m4aDataSize = aacBuffer.position();
				((Buffer) aacBuffer).rewind();

				aacEncoder.stop();
				aacEncoder.release();

				byte[] buffer = new byte[4096];

				try {
					FileOutputStream outputStream = new FileOutputStream(outputFile);

					// The header is built from the sample rate, channel count, frame sizes and bit
					// rate.
					byte[] headerData = M4aHeaderWriter.build(sampleRate,
							rawOutputChannels,
							frameSizes,
							bitRate);
					// 写入文件头
					outputStream.write(headerData);

					// Copies full 4096-byte chunks while more than that remains, then the
					// remainder.
					while  ((m4aDataSize - aacBuffer.position()) > buffer.length)
					{
						aacBuffer.get(buffer);
						outputStream.write(buffer);
					}


					int remaining = (m4aDataSize - aacBuffer.position());
					if  (remaining > 0)
					{
						aacBuffer.get(buffer, 0, remaining);
						outputStream.write(buffer, 0, remaining);
					}


					outputStream.close();

				} catch  (IOException e) {
					Logger.warn("Ringdroid", "Failed to create the .m4a file.");
					Logger.warn("Ringdroid", this.stackTraceOf(e));
					// Logged and then rethrown to the caller.
					throw e;
				}
				return;
			}
		}
	}

	/**
	 * Encodes the range to AAC, writing frames first to a temporary file in the record temp folder
	 * because the header needs every frame size. The header and then the frame data are written to
	 * outputFile. With isFadeIn, applyFade shapes the start and end. listener must not be null.
	 */
	public void exportM4aWithProgress(File outputFile, float startTime, float endTime, boolean isFadeIn, ProgressListener listener) throws IOException {
		int startOffset = (int) (sampleRate * startTime) * BYTES_PER_SAMPLE * channels;
		// numSamples is a byte count, not a sample count. It ends at the clip's last frame.
		int numSamples = Math.min((int) ((endTime - startTime) * sampleRate), frameCount - (int) (sampleRate * startTime)) * channels * BYTES_PER_SAMPLE;
		((Buffer) pcmData).position(startOffset);
		// The encoder gets the clip's own channel count; mono is not duplicated here.
		int bitRate = 64000 * channels;

		MediaCodec aacEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
		MediaFormat outputFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
		outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		aacEncoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		aacEncoder.start();

		// 编码器输出缓冲区
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		ByteBuffer[] aacEncoderInputBuffers = aacEncoder.getInputBuffers();
		ByteBuffer[] aacEncoderOutputBuffers = aacEncoder.getOutputBuffers();

		// 创建帧大小列表，不使用int[],因为使用List就不需要预先决定数组的大小了
		List<Integer>frameSizes = new ArrayList<>();

		FileChannel pcmFileChannel = null;
		FileChannel m4aChannel = null;
		FileChannel tempInputChannel = null;
		FileOutputStream pcmFileOutputStream = null;
		FileOutputStream m4aOutputStream = null;
		FileInputStream pcmFileInputStream = null;
		ByteBuffer dstBuf = null;
		byte[] chunkBytes = null;
		IOException exceptio = null;
		try {
			m4aOutputStream = new FileOutputStream(outputFile);
			m4aChannel = m4aOutputStream.getChannel();
			// encoded frames go to a temporary file first, the header needs all frame sizes
			String tempFileName = outputFile.getName() + ".temp";
			// The temporary file name is the output name plus ".temp".
			String tempFile = StorageDirs.getRecordTempDir(MyApp.getAppContext()) + File.separator +  tempFileName;

			pcmFileOutputStream = new FileOutputStream(tempFile);
			pcmFileChannel = pcmFileOutputStream.getChannel();
			// 1024 frames per read: 4096 bytes for stereo.
			dstBuf = ByteBuffer.allocate(1024 * channels * BYTES_PER_SAMPLE);
			chunkBytes = new byte[1024 * channels * BYTES_PER_SAMPLE];

			boolean sawInputEOF = false;
			boolean sawOutputEOS = false;
			// A chunk read waits until an input buffer takes it, and is queued once.
			boolean chunkReady = false;

			// fade length: two seconds, or a quarter of short clips
			int chunkSize = sampleRate * BYTES_PER_SAMPLE * 2 * channels;
			long fadeoutStart;
			// For example, 200000 bytes of stereo is below 2 × 352800, so the fade covers 50000
			// bytes and fade-out starts at 150000.
			if(numSamples  < chunkSize * 2){
				chunkSize = numSamples / 4;
			}

			// Byte offset within the export where fade-out begins.
			fadeoutStart = numSamples - chunkSize;

			// Index 0 counts faded-in samples and index 1 faded-out samples, kept across chunks.
			int[] fadingCounters = new int[]{0, 0};
			// Bytes still to read from pcmData.
			int processed = numSamples;
			long pos = 0;
			while (!sawOutputEOS) {
				// 输入
				if (!sawInputEOF && !chunkReady) {
					// A new chunk is read only when the previous one was queued.
					if (processed > 0) {
						// Less than a chunk is left in pcmData: reads the smaller of that and what
						// the export still needs.
						if (pcmData.remaining() < chunkBytes.length) {
							if (pcmData.remaining() == 0) {
								break;
							}
							chunkBytes = new byte[pcmData.remaining() > processed ? processed : pcmData.remaining()];
							pcmData.get(chunkBytes);
						} else {
							// Final short chunk; processed ends at or below zero, so the next pass
							// queues end of stream.
							if (processed < chunkBytes.length) {
								if (pcmData.remaining() <= processed)
								{
									processed = pcmData.remaining();
								}
								chunkBytes = new byte[processed];
								pcmData.get(chunkBytes);
								processed = 0;
							} else {
								pcmData.get(chunkBytes);
							}
						}
						processed -= chunkBytes.length;
						pos += chunkBytes.length;
						listener.onProgress((int) (100 * pos / numSamples));

						// The chunk covers export bytes [pos − length, pos).
						if (isFadeIn) {
							chunkBytes = applyFade(pos - chunkBytes.length, pos, fadeoutStart, fadingCounters, chunkSize, chunkBytes);
						}
						chunkReady = true;
					} else {
						// With nothing left to read, end of stream is queued as soon as an input
						// buffer is free.
						int inputBufIndex = aacEncoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
						if (inputBufIndex >= 0) {
							aacEncoder.queueInputBuffer(inputBufIndex, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							sawInputEOF = true;
						}
					}
				}
				// An input buffer is dequeued only while a chunk is waiting.
				int inputBufIndex = chunkReady ? aacEncoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US) : -1;
				if (inputBufIndex >= 0) {
					((Buffer) aacEncoderInputBuffers[inputBufIndex]).clear();
					if (chunkBytes.length > aacEncoderInputBuffers[inputBufIndex].remaining()) {
						continue;
					}
					aacEncoderInputBuffers[inputBufIndex].put(chunkBytes);
					aacEncoder.queueInputBuffer(inputBufIndex, 0, chunkBytes.length, 0, 0);
					// The chunk is consumed, so the next pass reads another.
					chunkReady = false;
				}

				// 输出
				int outputBufIndex = aacEncoder.dequeueOutputBuffer(bufferInfo, 100);

				if (outputBufIndex >= 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					// The codec config is no frame: the header carries it.
					aacEncoder.releaseOutputBuffer(outputBufIndex, false);
				} else if (outputBufIndex >= 0 && bufferInfo.size > 0 && bufferInfo.presentationTimeUs >= 0) {

					// 保存帧大小
					frameSizes.add(bufferInfo.size);

					byte[] outData = new byte[bufferInfo.size];
					aacEncoderOutputBuffers[outputBufIndex].get(outData, 0, bufferInfo.size);
					((Buffer) aacEncoderOutputBuffers[outputBufIndex]).clear();
					aacEncoder.releaseOutputBuffer(outputBufIndex, false);

					ByteBuffer frameBuf = ByteBuffer.allocate(bufferInfo.size);
					frameBuf.put(outData);
					((Buffer) frameBuf).flip();
					// Appends the encoded frame to the temporary file.
					pcmFileChannel.write(frameBuf);

				} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					aacEncoderOutputBuffers = aacEncoder.getOutputBuffers();
				}
				// Output end of stream ends the loop.
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					sawOutputEOS = true;
				}
			}

			// release the encoder
			aacEncoder.stop();
			aacEncoder.release();
			// Cleared so the finally block does not release it a second time.
			aacEncoder = null;

			// read the temporary frame file and write header plus frame data
			m4aOutputStream = new FileOutputStream(outputFile);
			pcmFileInputStream = new FileInputStream(tempFile);
			tempInputChannel = pcmFileInputStream.getChannel();
			m4aChannel = m4aOutputStream.getChannel();

			// Converts the list to the int array that the header builder takes.
			int[] finalFrameSizes = new int[frameSizes.size()];
			for (int i = 0; i < finalFrameSizes.length; i++)
			{
				finalFrameSizes[i] = frameSizes.get(i);
			}

			byte[] headerData = M4aHeaderWriter.build(sampleRate,
					channels,
					finalFrameSizes,
					bitRate);

			// A null header makes the export fail with IOException.
			if (headerData != null) {
				ByteBuffer headerBuf = ByteBuffer.allocate(headerData.length);
				headerBuf.put(headerData);
				((Buffer) headerBuf).flip();
				m4aChannel.write(headerBuf);
			} else {
				throw new IOException(" MP4Header.getMP4Header is Null!");
			}

			// header was written, append the frame data
			while (true) {
				((Buffer) dstBuf).clear();
				// Copies the temporary file through dstBuf until read returns -1.
				if (tempInputChannel.read(dstBuf) == -1) {
					break;
				}
				((Buffer) dstBuf).flip();
				m4aChannel.write(dstBuf);
			}
		} catch (IOException e) {
			// Kept and rethrown after every stream and channel is closed.
			exceptio  = e;
		} finally {
			// Still set only when an exception left the encoding loop.
			if (aacEncoder != null) {
				aacEncoder.release();
			}
			if (pcmFileOutputStream != null) {
				try {
					pcmFileOutputStream.flush();
				} catch (IOException e) {
					exceptio = e;
				}
				try {
					pcmFileOutputStream.close();
				} catch (IOException e) {
					exceptio = e;
				}
			}
			if (pcmFileChannel != null) {
				try {
					pcmFileChannel.close();
				} catch (IOException e) {
					exceptio = e;
				}
			}
			if (dstBuf != null) {
				((Buffer) dstBuf).clear();
			}
			if (pcmFileInputStream != null) {
				try {
					pcmFileInputStream.close();
				} catch (IOException e) {
					exceptio = e;
				}
			}
			if (tempInputChannel != null) {
				try {
					tempInputChannel.close();
				} catch (IOException e) {
					exceptio = e;
				}
			}
			if (m4aOutputStream != null)
			{
				try {
					m4aOutputStream.close();
				} catch (IOException e) {
					exceptio = e;
				}
			}
			if (m4aChannel != null)
			{
				try {
					m4aChannel.close();
				} catch (IOException e) {
					exceptio = e;
				}
			}
			// The last error recorded wins, so a close failure replaces an earlier one.
			if (exceptio != null)
			{
				throw exceptio;
			}
		}
	}

	/**
	 * Exports numFrames frames starting at startFrame as wav.
	 */
	public void exportWavFrames(File outFile, int startFrame, int numFrames) throws IOException {
		// Column indices become seconds as in exportWavFrames' siblings: (startFrame × 1024) /
		// rate.
		exportWav(outFile, ((float) startFrame * getFrameSamples()) / sampleRate,
				((float) (startFrame + numFrames) * getFrameSamples()) / sampleRate);
	}

    /** Exports wav file within a certain time range
    *
    * @param outputFile
    *            the file to write to
    * @param startTime
    *            the export start time in seconds
    * @param endTime
    *            the export end time in seconds
    */
	public void exportWav(File outputFile, float startTime, float endTime)
			throws IOException {
		int startOffset = (int) (sampleRate * startTime) * BYTES_PER_SAMPLE * channels;
		// A byte count: 2 s of stereo is 352800.
		int numSamples = (int) ((endTime - startTime) * sampleRate) * channels * BYTES_PER_SAMPLE;
		FileOutputStream fos = new FileOutputStream(outputFile);
		// The header gets the frame count: 352800 / 4 = 88200.
		fos.write(WavHeaderWriter.build(sampleRate,channels,(numSamples / (channels * BYTES_PER_SAMPLE))));
		// One block of 1024 frames.
		byte[] buffer = new byte[1024 * channels * BYTES_PER_SAMPLE];
		((Buffer) pcmData).position(startOffset);
		while (numSamples >= buffer.length) {
			// Past the end of the data the block is padded with zeros, so the file matches the
			// header's length.
			if (pcmData.remaining() < buffer.length) {
				for (int i = pcmData.remaining(); i < buffer.length; i++) {
					buffer[i] = 0;
				}
				pcmData.get(buffer, 0, pcmData.remaining());
			} else {
				pcmData.get(buffer);
			}
			// Stereo frames have their two channels swapped before writing.
			if (channels == 2) {
				swapStereoBlocks(buffer);
			}
			fos.write(buffer);
			numSamples -= buffer.length;
		}
		// The last partial block, padded the same way.
		if (numSamples > 0) {
			if (pcmData.remaining() < numSamples) {
				for (int i = pcmData.remaining(); i < numSamples; i++) {
					buffer[i] = 0;
				}
				pcmData.get(buffer, 0, pcmData.remaining());
			} else {
				pcmData.get(buffer, 0, numSamples);
			}
			if (channels == 2) {
				swapStereoBlocks(buffer);
			}
			fos.write(buffer, 0, numSamples);
		}
		fos.close();
	}
	/**
	 * Exports wav file within a certain time range, optionally with fade-in and fade-out
	 *
	 * @param outputFile the file to write to
	 * @param startTime  the export start time in seconds
	 * @param endTime    the export end time in seconds
	 */

	private void exportWavWithProgress(File outputFile, float startTime, float endTime, boolean isFadeIn, ProgressListener listener) throws IOException {

		// Writes a WAV header and then the range in one-second blocks, clamped to the clip's end,
		// with optional fades and a stereo channel swap. listener must not be null.
		int startOffset = (int) (sampleRate * startTime) * BYTES_PER_SAMPLE * channels;
		// Ends at the clip's last frame, so the header counts just the frames written.
		int numSamples = Math.min((int) ((endTime - startTime) * sampleRate), frameCount - (int) (sampleRate * startTime));
		// Byte count to write: frames × channels × 2.
		int processed = numSamples * channels * BYTES_PER_SAMPLE;

		((Buffer) pcmData).position(startOffset);

		FileOutputStream fos = null;
		FileChannel fc = null;
		ByteBuffer buffer = null;
		IOException closeError = null;

		try {

			fos = new FileOutputStream(outputFile);
			fc = fos.getChannel();

			// One second of audio: 44100 × 2 × 2 = 176400 bytes for stereo.
			int bufferSize = sampleRate * channels * BYTES_PER_SAMPLE;
			buffer = ByteBuffer.allocate(bufferSize);
			byte[] byteArray = new byte[bufferSize];
			// The header goes out first through the same buffer.
			buffer.put(WavHeaderWriter.build(sampleRate, channels, numSamples));
			((Buffer) buffer).flip();
			fc.write(buffer);

			// fade length: two seconds, or a quarter of short clips
			int chunkSize = sampleRate * BYTES_PER_SAMPLE * 2 * channels;
			long fadeoutStart;

			// Short exports fade over a quarter of their length at each end.
			if (processed < chunkSize * 2) {
				chunkSize = processed / 4;
			}


			fadeoutStart = processed - chunkSize;

			int[] fadingCounters = new int[]{0, 0};
			long pos = 0;
			int totalSize = processed;
			// Reads up to one second per pass, shortening the last block to what remains.
			while (processed > 0) {
				if (pcmData.remaining() < byteArray.length) {
					if (pcmData.remaining() == 0) {
						break;
					}
					byteArray = new byte[pcmData.remaining() > processed ? processed : pcmData.remaining()];
					pcmData.get(byteArray);
				} else {
					if (processed < byteArray.length) {
						if (pcmData.remaining() <= processed) {
							processed = pcmData.remaining();
						}
						byteArray = new byte[processed];
						pcmData.get(byteArray);
						processed = 0;
					} else {
						pcmData.get(byteArray);
					}
				}
				processed -= byteArray.length;
				pos += byteArray.length;

				if (isFadeIn) {

					byteArray = applyFade(pos - byteArray.length, pos, fadeoutStart, fadingCounters, chunkSize, byteArray);
				}

				// Fades are applied before the channel swap.
				if (channels == 2) {
					swapStereoBlocks(byteArray);
				}
				listener.onProgress((int) (100 * pos / totalSize));
				((Buffer) buffer).clear();
				buffer.put(byteArray);
				((Buffer) buffer).flip();
				fc.write(buffer);
			}

		} finally {

			// Stream and channel are closed even on failure; a close error is thrown in place of
			// any earlier one.
			if (fos != null) {
				try {
					fos.flush();
				} catch (IOException e) {
					closeError = e;
				}
				try {
					fos.close();
				} catch (IOException e) {
					closeError = e;
				}
			}
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e) {
					closeError = e;
				}
			}
			if (buffer != null) {
				((Buffer) buffer).clear();
			}
			if (closeError != null) {
				throw closeError;
			}
		}
	}

	/**
	 * Scales the samples of one chunk: pos and pos2 are the chunk's start and end byte offsets in
	 * the export, chunkSize is the fade length in bytes, and fadingCounters carries sample counts
	 * between calls. Chunks starting in the first chunkSize bytes get the fade-in; chunks reaching
	 * fadeoutStart get the fade-out; others are returned unchanged.
	 */
	private byte[] applyFade(long pos, long pos2, long fadeoutStart, int[] fadingCounters, int chunkSize, byte[] byteArray) {

		if (pos < chunkSize) { // Start of the audio fadein
			byte[] tempByteArray = byteArray;
			if (byteArray.length > chunkSize) {
				tempByteArray = new byte[chunkSize];
				System.arraycopy(byteArray, byteArray.length - chunkSize, tempByteArray, 0, chunkSize);
			}


			Short[] tmpshorts = AudioConverter.bytesToShorts(tempByteArray, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
			short[] shortsF = new short[tmpshorts.length];

			for (int fade = 0; fade < tmpshorts.length; fade++) {
				// Rises linearly from 0.1 to 1.0 over chunkSize / 2 samples: with chunkSize
				// 352800, sample 88200 gets 0.1 + 88200 × 0.9 / 176400 = 0.55.
				float strength = ((float) fadingCounters[0] * 0.9f / (chunkSize / 2)) + 0.1f;
				shortsF[fade] = (short) (tmpshorts[fade] * strength);
				fadingCounters[0]++;
			}

			byte[] tmpbytes = AudioConverter.shortsToBytes(shortsF, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);

			// Cover our potential for differences due to odd and even addresses
			if (tmpbytes.length != byteArray.length) {
				System.arraycopy(tmpbytes, 0, byteArray, 0, tmpbytes.length);
			} else {
				byteArray = tmpbytes;
			}
		} else { // Past the fade-in: only the fade-out region is changed

			byte[] tempByteArray = null;
			// A chunk starting inside the fade-out region is faded whole, or only its last
			// chunkSize bytes if longer.
			if (pos >= fadeoutStart) { // End of audio fadeout FADEOUT processing
				// Allocate new space for our fade and copy the data
				if (byteArray.length > chunkSize) {
					tempByteArray = new byte[chunkSize];
					System.arraycopy(byteArray, byteArray.length - chunkSize, tempByteArray, 0, chunkSize);
				} else {
					tempByteArray = byteArray;
				}
			} else if (pos < fadeoutStart && pos2 > fadeoutStart) {
				// the chunk crosses the start of the fade-out
				int tcs = (int) (pos2 - fadeoutStart);
				// For a chunk crossing the boundary only the part past fadeoutStart is faded: pos
				// 100000, pos2 176400 and start 150000 give the last 26400 bytes.
				if (byteArray.length > tcs) {
					tempByteArray = new byte[tcs];
					System.arraycopy(byteArray, byteArray.length - tcs, tempByteArray, 0, tcs);
				} else {
					tempByteArray = byteArray;
				}
			}


			// The chunk lies between the fades.
			if (tempByteArray == null) {
				// middle of the track, leave unchanged
				return byteArray;
			}


			Short[] tmpshorts = AudioConverter.bytesToShorts(tempByteArray, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
			short[] shortsF = new short[tmpshorts.length];

			for (int fade = 0; fade < tmpshorts.length; fade++) {
				// Falls linearly from 1.0 over chunkSize / 2 samples and stops at 0.1: with
				// chunkSize 176400, sample 44100 gets 0.5.
				float strength = 1f - (float) fadingCounters[1] / (chunkSize / 2);
				if (strength < 0.1) {
					strength = 0.1f;
				}
				shortsF[fade] = (short) (tmpshorts[fade] * strength);
				fadingCounters[1]++;
			}

			byte[] tmpbytes = AudioConverter.shortsToBytes(shortsF, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);

			// Cover our potential for differences due to odd and even addresses
			if (tmpbytes.length != byteArray.length) {
				// Faded bytes go back into the tail of the chunk, the part they were taken from.
				System.arraycopy(tmpbytes, 0, byteArray, byteArray.length - tmpbytes.length, tmpbytes.length);
			} else {
				byteArray = tmpbytes;
			}


		}

		return byteArray;
	}

	/**
	 * Returns the larger of the platform minimum and 100 ms of audio, rounded up to a multiple of
	 * FRAME_ALIGNMENT samples. With 2 sample bytes at 44100 Hz, 8820 bytes are 4410 samples; 4410
	 * % 160 = 90, so 70 samples are added, giving 4480 samples or 8960 bytes.
	 */
	private int computeRecordBufferSize() {
		int baseSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioConverter.PcmFormat.PCM_16BIT.getEncoding());
		int minSize = (sampleRate * AudioConverter.PcmFormat.PCM_16BIT.getSampleBytes()) / 10;

		// At least 100 ms of audio
		if(baseSize > minSize)
		{
			minSize = baseSize;
		}
		int sampleBytes = AudioConverter.PcmFormat.PCM_16BIT.getSampleBytes();
		// Remainder in samples, not bytes.
		int remainder = (minSize / sampleBytes) % AudioClip.FRAME_ALIGNMENT;
		// Round up to a whole number of aligned frames
		if (remainder != 0) {
			minSize = (minSize / sampleBytes + (AudioClip.FRAME_ALIGNMENT - remainder)) * sampleBytes;
		}

		return minSize;
	}

	/**
	 * Receives loading and recording progress
	 */
	public interface ProgressCallback
	{
		/**
		 * During decoding the value is a fraction of the file and returning false aborts it;
		 * during recording it is seconds recorded and the result is ignored.
		 */
		boolean onProgress(double fractionComplete);
	}

	public interface WaveformListener extends ProgressCallback
	{
			/**
			 * Called by buildPeaks after recording; updateWaveform does not call it.
			 */
			void onWaveformReady(AudioClip audioClip);
	}

	/**
	 * Frames per waveform column, and the unit of the frame indices taken by the export methods.
	 */
	public int getFrameSamples() {
		return 1024;
	}



	/**
	 * An inner class, so each instance belongs to an AudioClip; decodeFile throws it when no track
	 * is audio.
	 */
	public class NoAudioTrackException extends Exception {

		private static final long serialVersionUID = -2505698991597837165L;

		public NoAudioTrackException(String msg) {
			super(msg);
		}
	}


	/**
	 * Swaps the two 2-byte halves of each 4-byte frame in place: [L0 L1 R0 R1] becomes [R0 R1 L0
	 * L1]. A length not divisible by 4 is left untouched.
	 */
	private void swapStereoBlocks(byte[] buffer) {

		byte[] left = new byte[2];
		byte[] right = new byte[2];

		// ensure that the buffer is properly aligned
		if (buffer.length % 4 != 0) {
			return;
		}

		for (int i = 0; i < buffer.length; i = i + 4) {
			 // in stereo, swap the first 0 - 2 bytes with the 2nd 2 - 4
			 left[0] = buffer[i];
			 left[1] = buffer[i + 1];

			 right[0] = buffer[i + 2];
			 right[1] = buffer[i + 3];

			 // swap
			 buffer[i] = right[0];
			 buffer[i + 1] = right[1];
			 buffer[i + 2] = left[0];
			 buffer[i + 3] = left[1];
		}
	}
}
