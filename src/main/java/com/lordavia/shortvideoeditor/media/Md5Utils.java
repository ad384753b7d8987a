/*
 * Produces lowercase 32-character MD5 hex digests of a string, a whole file, or one frame's byte
 * range inside a file. md5 formats each byte with String.format, while md5File and md5Chunk use
 * the toHex lookup table.
 */
package com.lordavia.shortvideoeditor.media;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    /**
     * Lowercase digits make toHex match the lowercase output of md5's %02x formatting.
     */
    static char[] HEX_DIGITS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    public static String md5(String value) {
        final MessageDigest digest;
        final byte[] digestBytes;
        try {
            digest = MessageDigest.getInstance("MD5");
            // Encoding as UTF-8 gives the same digest for the same text whatever the platform's
            // default charset is.
            digestBytes = digest.digest(value.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 should be supported?", e);
        }

        final StringBuilder sb = new StringBuilder(digestBytes.length * 2);
        for (byte b : digestBytes) {
            // %02x treats a Byte as unsigned, so (byte) -1 becomes "ff" and 5 becomes "05".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static String md5File(File file) throws NoSuchAlgorithmException, IOException {
        FileInputStream fis = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            byte[] buffer = new byte[2048];
            System.currentTimeMillis();
            int read = 0;
            // Only the bytes actually read in each 2048-byte pass are fed to the digest.
            while ((read = fis.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
            byte[] digest = md.digest();
            return toHex(digest);
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    /** 计算帧分片的MD5 */
    public static String md5Chunk(String videoPath, FrameChunk frame) throws NoSuchAlgorithmException, IOException {
        FileChannel channel = null;
        try {
            channel = new FileInputStream(videoPath).getChannel();
            MessageDigest md = MessageDigest.getInstance("MD5");
            ByteBuffer buffer = ByteBuffer.allocate(frame.size);
            // Seeks to the chunk's offset so the single read starts at the frame's first byte and
            // reads up to frame.size bytes.
            channel.position(frame.offset);
            channel.read(buffer);
            ((Buffer) buffer).flip();
            // 读取一整块
            byte[] data = new byte[frame.size];
            // Reading starts at index 0 because flip has already moved the buffer position back to
            // the start.
            buffer.get(data);
            md.update(data, 0, frame.size);
            // 计算当前分片MD5
            byte[] digest = md.digest();
            return toHex(digest);
        } finally {
            if (channel != null) {
                channel.close();
            }
        }
    }

    private static String toHex(byte[] data) {
        // An MD5 digest is 16 bytes, which gives two hex characters each, 32 in all.
        char[] digestHexChars = new char[32];
        for (int i = 0, pos = i; i < 16; i++) {
            int digestByte = data[i];
            // For byte 0xAB, held as -85, >>> 4 and the mask give 0xA, so 'a' is written; the low
            // nibble 0xB gives 'b'.
            digestHexChars[pos++] = HEX_DIGITS[(digestByte >>> 4) & 0x0F];
            digestHexChars[pos++] = HEX_DIGITS[digestByte & 0x0F];
        }
        return new String(digestHexChars);
    }

}
