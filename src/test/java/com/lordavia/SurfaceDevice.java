/*
 * Shadows MediaCodec, AudioTrack, EGL14 and EGLExt so the app's encode and playback paths run end
 * to end without a GPU. Three static maps link the calls: createInputSurface records which codec
 * owns a Surface, eglCreateWindowSurface records which Surface an EGL surface wraps, and
 * eglPresentationTimeANDROID records the next frame time. eglSwapBuffers follows that chain to
 * queue a frame on the owning encoder. A swap on a window whose Surface no encoder created queues
 * nothing, and a swap before any presentation time is set stamps time zero. installEncoders must
 * run before the app looks for encoders.
 */
package com.lordavia;

import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.EGL14;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurface;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A plain stand-in for the device's surfaces and GPU, which Robolectric does not have: a decoder
 * rendering to a Surface makes a frame available on its SurfaceTexture, an encoder's input
 * Surface is an EGL window, and each buffer swap on it hands the encoder one frame (8 bytes
 * telling its time) at the time set with eglPresentationTimeANDROID. Nothing is drawn. A stream
 * write to the speaker takes as long as its sound lasts.
 */
public class SurfaceDevice {
    /**
     * ConcurrentHashMap lets these be read and written from any thread. No method here removes an
     * entry, so entries stay for as long as the class is loaded.
     */
    private static final Map<Surface, MediaCodec> encoderInputs = new ConcurrentHashMap<>();
    private static final Map<EGLSurface, Surface> windows = new ConcurrentHashMap<>();
    /**
     * Holds nanoseconds as passed to eglPresentationTimeANDROID. The last value set for a surface
     * stays in force for all later swaps on it.
     */
    private static final Map<EGLSurface, Long> presentationTimes = new ConcurrentHashMap<>();

    /**
     * Lists an AVC and an AAC encoder, as a device has them; both pass their input through.
     */
    public static void installEncoders() {
        // Each codec is registered under its MIME type as its name, both in the codec list that
        // capability queries read and as the encoder the shadow creates for that type.
        for (String mime : new String[]{MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC}) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mime);
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder builder = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(format).setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]);
            if (mime.startsWith("video/")) {
                // Only the video encoder advertises the surface colour format, which input from a
                // Surface requires.
                builder.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
            }
            MediaCodecInfo.CodecCapabilities capabilities = builder.build();
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(mime)
                    .setIsEncoder(true).setCapabilities(capabilities).build());
            // Uses 64 KiB input and output buffers. The callback copies each input buffer into the
            // output unchanged, so an encoded frame is exactly the 8 bytes written at swap time.
            ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        }
    }

    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        @RealObject
        private MediaCodec realCodec;
        /**
         * The Surface given at configure time, or null when configure was given none; read by
         * releaseOutputBuffer.
         */
        private Surface outputSurface;

        /**
         * The three overloads match the native signatures of different platform levels. Each one
         * only records the surface before the usual configuration.
         */
        @Override
        @Implementation
        protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto, int flags) {
            outputSurface = surface;
            super.native_configure(keys, values, surface, crypto, flags);
        }

        @Override
        @Implementation
        protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto, android.os.IBinder descrambler, int flags) {
            outputSurface = surface;
            super.native_configure(keys, values, surface, crypto, descrambler, flags);
        }

        @Override
        @Implementation
        protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto, Object descrambler, int flags) {
            outputSurface = surface;
            super.native_configure(keys, values, surface, crypto, descrambler, flags);
        }

        @Implementation
        protected Surface createInputSurface() {
            // Texture name 0 is never rendered into. The Surface exists only as a key that
            // eglSwapBuffers can map back to this codec.
            Surface surface = new Surface(new SurfaceTexture(0));
            encoderInputs.put(surface, realCodec);
            return surface;
        }

        @Implementation
        protected void signalEndOfInputStream() {
            // Blocks until an input buffer is free, then queues it empty with the end-of-stream
            // flag. The end of stream thus travels through the same input queue as the frames.
            int index = realCodec.dequeueInputBuffer(-1);
            realCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        @Override
        @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
            // The buffer is released first. Only a render request on a codec with an output
            // surface then signals a new frame.
            super.releaseOutputBuffer(index, render);
            if (render && outputSurface != null) {
                SurfaceTexture texture = ((ShadowSurface) Shadow.extract(outputSurface)).getSurfaceTexture();
                try {
                    // postEventFromNative is SurfaceTexture's private static hook for reporting a
                    // frame. Invoking it with the texture fires its frame-available listener, as
                    // decoding onto a device surface would.
                    Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
                    post.setAccessible(true);
                    post.invoke(null, new WeakReference<>(texture));
                } catch (ReflectiveOperationException e) {
                    // A missing hook fails the test at once instead of leaving the app waiting for
                    // a frame.
                    throw new AssertionError(e);
                }
            }
        }
    }

    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        @RealObject
        private AudioTrack track;

        @Override
        @Implementation
        protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
            try {
                // Sleeps for the write's playing time at two bytes per sample per channel. For
                // example, 17640 bytes at 44100 Hz stereo sleep 17640000 / 176400 = 100 ms; writes
                // shorter than one millisecond round down to no wait.
                Thread.sleep(size * 1000L / (track.getSampleRate() * track.getChannelCount() * 2));
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still writes the data, so the thread sees the
                // interrupt at its next blocking call.
                Thread.currentThread().interrupt();
            }
            return super.native_write_byte(data, offset, size, format, blocking);
        }
    }

    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes, int offset) {
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
            if (window instanceof Surface) {
                // Only windows over a Surface are recorded, so EGL surfaces made for other window
                // objects never reach an encoder.
                windows.put(surface, (Surface) window);
            }
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            // Takes two lookups, from EGL surface to Surface and then from Surface to the codec
            // that created it. A window over any other Surface finds no codec, and the swap just
            // returns true.
            MediaCodec encoder = windows.containsKey(surface) ? encoderInputs.get(windows.get(surface)) : null;
            if (encoder != null) {
                // Converts nanoseconds to microseconds, so a frame presented at 33333333 ns is
                // queued at 33333 us.
                long timeUs = presentationTimes.getOrDefault(surface, 0L) / 1000;
                // Waits without limit for a free input buffer, so a swap blocks while the
                // encoder's input is full.
                int index = encoder.dequeueInputBuffer(-1);
                ByteBuffer frame = encoder.getInputBuffer(index);
                frame.clear();
                frame.putLong(timeUs);
                // Exactly the 8 bytes of the long are queued, carrying the same time as the
                // buffer's timestamp and no flags.
                encoder.queueInputBuffer(index, 0, 8, timeUs, 0);
            }
            return true;
        }
    }

    @Implements(EGLExt.class)
    public static class EglExt {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nsecs) {
            presentationTimes.put(surface, nsecs);
            return true;
        }
    }
}
