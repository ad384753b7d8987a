package com.lordavia.shortvideoeditor.audio;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The MP4 boxes in front of raw AAC-LC frames (1024 samples each) that make an .m4a file: ftyp,
 * moov with one sound track whose samples are the given frames, in one chunk, and the header of
 * the mdat box the frames then fill.
 */
public class M4aHeaderWriter {
    private static final int SAMPLES_PER_FRAME = 1024;
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    public static byte[] build(int sampleRate, int channels, int[] frameSizes, int bitRate) {
        try {
            byte[] ftyp = box("ftyp", concat(ascii("M4A "), int32(0), ascii("isom"), ascii("M4A "), ascii("mp42")));
            long dataSize = 0;
            for (int size : frameSizes) {
                dataSize += size;
            }
            byte[] moov = moov(sampleRate, channels, frameSizes, bitRate, 0);
            int dataOffset = ftyp.length + moov.length + 8;
            moov = moov(sampleRate, channels, frameSizes, bitRate, dataOffset);
            byte[] mdatHeader = concat(int32((int) (8 + dataSize)), ascii("mdat"));
            return concat(ftyp, moov, mdatHeader);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] moov(int sampleRate, int channels, int[] frameSizes, int bitRate, int dataOffset) throws IOException {
        int duration = frameSizes.length * SAMPLES_PER_FRAME;
        byte[] matrix = concat(int32(0x10000), int32(0), int32(0), int32(0), int32(0x10000), int32(0), int32(0), int32(0), int32(0x40000000));
        byte[] mvhd = fullBox("mvhd", 0, concat(int32(0), int32(0), int32(sampleRate), int32(duration), int32(0x10000),
                int16(0x100), new byte[10], matrix, new byte[24], int32(2)));
        byte[] tkhd = fullBox("tkhd", 7, concat(int32(0), int32(0), int32(1), int32(0), int32(duration), new byte[8],
                int16(0), int16(0), int16(0x100), int16(0), matrix, int32(0), int32(0)));
        byte[] mdhd = fullBox("mdhd", 0, concat(int32(0), int32(0), int32(sampleRate), int32(duration), int16(0x55C4), int16(0)));
        byte[] hdlr = fullBox("hdlr", 0, concat(int32(0), ascii("soun"), new byte[12], ascii("SoundHandler"), new byte[1]));
        byte[] smhd = fullBox("smhd", 0, concat(int16(0), int16(0)));
        byte[] dinf = box("dinf", fullBox("dref", 0, concat(int32(1), fullBox("url ", 1, new byte[0]))));
        byte[] stbl = box("stbl", concat(stsd(sampleRate, channels, bitRate),
                fullBox("stts", 0, concat(int32(1), int32(frameSizes.length), int32(SAMPLES_PER_FRAME))),
                fullBox("stsc", 0, concat(int32(1), int32(1), int32(frameSizes.length), int32(1))),
                stsz(frameSizes),
                fullBox("stco", 0, concat(int32(1), int32(dataOffset)))));
        byte[] mdia = box("mdia", concat(mdhd, hdlr, box("minf", concat(smhd, dinf, stbl))));
        return box("moov", concat(mvhd, box("trak", concat(tkhd, mdia))));
    }

    private static byte[] stsz(int[] frameSizes) throws IOException {
        ByteArrayOutputStream sizes = new ByteArrayOutputStream();
        for (int size : frameSizes) {
            sizes.write(int32(size));
        }
        return fullBox("stsz", 0, concat(int32(0), int32(frameSizes.length), sizes.toByteArray()));
    }

    private static byte[] stsd(int sampleRate, int channels, int bitRate) throws IOException {
        int frequencyIndex = 4;
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) {
                frequencyIndex = i;
            }
        }
        int audioSpecificConfig = (2 << 11) | (frequencyIndex << 7) | (channels << 3);
        byte[] decoderSpecific = descriptor(0x05, int16(audioSpecificConfig));
        byte[] decoderConfig = descriptor(0x04, concat(new byte[]{0x40, 0x15}, new byte[3], int32(bitRate), int32(bitRate), decoderSpecific));
        byte[] esDescriptor = descriptor(0x03, concat(int16(0), new byte[1], decoderConfig, descriptor(0x06, new byte[]{0x02})));
        byte[] esds = fullBox("esds", 0, esDescriptor);
        byte[] mp4a = box("mp4a", concat(new byte[6], int16(1), new byte[8], int16(channels), int16(16), int16(0), int16(0),
                int32(sampleRate << 16), esds));
        return fullBox("stsd", 0, concat(int32(1), mp4a));
    }

    private static byte[] descriptor(int tag, byte[] body) throws IOException {
        return concat(new byte[]{(byte) tag, (byte) body.length}, body);
    }

    private static byte[] box(String type, byte[] body) throws IOException {
        return concat(int32(8 + body.length), ascii(type), body);
    }

    private static byte[] fullBox(String type, int flags, byte[] body) throws IOException {
        return box(type, concat(int32(flags), body));
    }

    private static byte[] ascii(String text) {
        return text.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }

    private static byte[] int32(int value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(4);
        new DataOutputStream(bytes).writeInt(value);
        return bytes.toByteArray();
    }

    private static byte[] int16(int value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(2);
        new DataOutputStream(bytes).writeShort(value);
        return bytes.toByteArray();
    }

    private static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }
}
