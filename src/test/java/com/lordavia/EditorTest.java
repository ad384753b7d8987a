/*
 * Drives the video editor activity under Robolectric on fake media: each test video is a small
 * file whose tracks are registered with the media extractor shadow, for both the file and its
 * normalized ".parsed" copy in the cache dir. Pass-through decoders copy sample bytes unchanged,
 * and each sample's bytes equal its index, so offsets and decoded sound can be checked byte for
 * byte. open() waits until the editor has indexed every frame and its progress dialog is gone.
 * Tests keep the controller in a field so the @After hook destroys the activity; tests where the
 * activity finishes or is already destroyed set it to null.
 */
package com.lordavia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.view.MotionEvent;
import android.view.View;

import com.lordavia.common.MyApp;
import com.lordavia.common.StorageDirs;
import com.lordavia.shortvideoeditor.acts.VideoEditActivity;
import com.lordavia.shortvideoeditor.media.FrameChunk;
import com.lordavia.shortvideoeditor.media.Md5Utils;
import com.lordavia.shortvideoeditor.media.VideoEditorApi;
import com.lordavia.shortvideoeditor.widget.VideoEditorView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * The editor: open a video, preview it, play and pause, leave. The video's and its normalized
 * copy's samples are fed through Robolectric's media shadows; most tests find the copy already in
 * the cache (the app's second-open path).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TimedMediaExtractor.class, SurfaceDevice.Speaker.class})
public class EditorTest {
    // 50 frames at 25 fps, 40_000 µs each, make 2_000_000 µs, the 2 s the helpers describe.
    static final int VIDEO_FRAMES = 50;
    // Bytes per video sample, also set as the track's KEY_MAX_INPUT_SIZE.
    static final int VIDEO_SAMPLE = 64;
    static final int AUDIO_FRAMES = 40;
    // Bytes per sound chunk, used as the track's max input size and as both buffer sizes of the
    // pass-through codec, so one chunk fits one buffer.
    static final int AUDIO_SAMPLE = 4096;

    private ActivityController<VideoEditActivity> controller;

    /**
     * A video file with its normalized copy already cached.
     */
    static File cachedVideo(String name) throws Exception {
        File video = video(name);
        parsedCopy(video).createNewFile();
        return video;
    }

    // The cached copy is named by the MD5 of the video file plus ".parsed"; video() computes the
    // same name when it registers the copy's tracks.
    static File parsedCopy(File video) throws Exception {
        return new File(StorageDirs.getVideoCacheDir(MyApp.getAppContext()), Md5Utils.md5File(video) + ".parsed");
    }

    /**
     * A video file whose samples, and those of its normalized copy, are 2 s of 25 fps frames and
     * of stereo 44.1 kHz sound, each sample's bytes telling its index.
     */
    static File video(String name) throws Exception {
        File video = video(name, 320, 240, VIDEO_FRAMES, AUDIO_FRAMES, StorageDirs.getVideoCacheDir(MyApp.getAppContext()));
        // Input and output buffers of AUDIO_SAMPLE bytes, with the output a byte-for-byte copy of
        // the input; registered for both AVC and AAC, so decoded sound equals the stored chunks.
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(AUDIO_SAMPLE, AUDIO_SAMPLE, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough);
        return video;
    }

    /**
     * A video file whose samples, and those of its normalized copy in copyDir, are frames of 25
     * fps video and chunks of stereo 44.1 kHz sound, each sample's bytes telling its index.
     */
    static File video(String name, int width, int height, int frames, int soundChunks, File copyDir) throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(video)) {
            // Writing the name as the contents gives each test video different bytes, and it must
            // come before md5File below reads the file.
            out.write(name.getBytes());
        }
        MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // Duration in µs is frames × 40_000, so 50 frames give 2 s.
        videoFormat.setLong(MediaFormat.KEY_DURATION, frames * 40_000L);
        videoFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, VIDEO_SAMPLE);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        audioFormat.setLong(MediaFormat.KEY_DURATION, frames * 40_000L);
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, AUDIO_SAMPLE);
        // The same tracks are registered for the file and its .parsed copy, so the editor reads
        // identical samples whichever source it opens.
        for (File source : new File[]{video, new File(copyDir, Md5Utils.md5File(video) + ".parsed")}) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(source.getAbsolutePath()), videoFormat, samples(frames, VIDEO_SAMPLE));
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(source.getAbsolutePath()), audioFormat, samples(soundChunks, AUDIO_SAMPLE));
        }
        return video;
    }

    static byte[] samples(int count, int size) {
        byte[] bytes = new byte[count * size];
        for (int i = 0; i < bytes.length; i++) {
            // Every byte holds its sample's index: with size 64, bytes 448 to 511 are all 7.
            bytes[i] = (byte) (i / size);
        }
        return bytes;
    }

    static VideoEditActivity open(ActivityController<VideoEditActivity> controller) {
        VideoEditActivity activity = controller.setup().get();
        VideoEditorView view = activity.findViewById(R.id.videoView);
        // The editor is ready once it lists all 50 frames and the latest dialog, shown while
        // loading, has been dismissed.
        TestSupport.waitUntil(() -> view.getVideoEditor().getFrames().size() == VIDEO_FRAMES && !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    static ActivityController<VideoEditActivity> editor(File video) {
        return Robolectric.buildActivity(VideoEditActivity.class, new Intent().putExtra("EXTRA_VIDEO_PATH", video.getAbsolutePath()));
    }

    @Before
    public void freshProcess() throws Exception {
        TestSupport.forgetAppSingletons();
    }

    @After
    public void leave() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void openingAVideoCopiesItsSamplesAndDecodesItsSound() throws Exception {
        controller = editor(cachedVideo("open.mp4"));
        VideoEditActivity activity = open(controller);
        VideoEditorApi editor = ((VideoEditorView) activity.findViewById(R.id.videoView)).getVideoEditor();

        List<FrameChunk> frames = editor.getFrames();
        // Frame 1 sits one frame period, 40_000 µs, after frame 0.
        assertEquals(40_000L, frames.get(1).timestamp);
        try (RandomAccessFile framesFile = new RandomAccessFile(editor.getVideoPath(), "r")) {
            byte[] sample = new byte[VIDEO_SAMPLE];
            // Each FrameChunk's offset points into the file at getVideoPath; frame 7's 64 bytes
            // there must all be 7, proving samples are copied in order.
            framesFile.seek(frames.get(7).offset);
            framesFile.readFully(sample);
            byte[] expected = new byte[VIDEO_SAMPLE];
            java.util.Arrays.fill(expected, (byte) 7);
            assertArrayEquals(expected, sample);
        }
    }

    static File tempFile(String suffix) {
        // Returns the first file in the editor's temp folder whose name ends with the suffix and
        // fails the test if none does.
        for (File file : StorageDirs.getVideoTempDir(MyApp.getAppContext()).listFiles()) {
            if (file.getName().endsWith(suffix)) {
                return file;
            }
        }
        throw new AssertionError("no " + suffix);
    }

    @Test
    @Config(shadows = {SurfaceDevice.Codec.class, SurfaceDevice.Egl.class, SurfaceDevice.EglExt.class})
    public void aFirstOpenWritesTheNormalizedCopyThatTheNextOpenReuses() throws Exception {
        SurfaceDevice.installEncoders();
        File video = video("first.mp4");
        controller = editor(video);
        open(controller);
        File parsed = parsedCopy(video);
        // Each frame the stand-in encoder hands out is 8 bytes; the sound is copied whole.
        assertEquals(VIDEO_FRAMES * 8 + AUDIO_FRAMES * AUDIO_SAMPLE, parsed.length());
        controller.pause().stop().destroy();

        // The timestamp is set to a known value; if the second open rewrote the copy it would
        // change, so keeping it shows the cache was reused.
        parsed.setLastModified(1_000_000_000L);
        controller = editor(video);
        open(controller);
        assertEquals(1_000_000_000L, parsed.lastModified());
    }

    @Test
    public void aFirstOpenThatFailsPartWayLeavesNoNormalizedCopy() throws Exception {
        // Encoders, but no device surface: the decoded frames never reach the encoder.
        SurfaceDevice.installEncoders();
        File video = video("stalls.mp4");
        controller = editor(video);
        VideoEditActivity activity = controller.setup().get();
        TestSupport.waitUntil(activity::isFinishing);
        assertEquals(activity.getString(R.string.process_faild), ShadowToast.getTextOfLatestToast());
        // The failed first open leaves no .parsed copy behind, so the next open starts over.
        assertFalse(parsedCopy(video).exists());
        // The activity has already finished, so @After skips the teardown.
        controller = null;
    }

    @Test
    public void theSoundIsDecodedToPcmChunksOfTheFirstOutputsSize() throws Exception {
        controller = editor(cachedVideo("sound.mp4"));
        open(controller);
        File pcm = tempFile("audio_frame");
        // Because the decoder passes bytes through, the PCM file holds all 40 chunks exactly as
        // stored.
        assertArrayEquals(samples(AUDIO_FRAMES, AUDIO_SAMPLE), java.nio.file.Files.readAllBytes(pcm.toPath()));
    }

    @Test
    public void playbackStartsByItselfAndTheViewsPauseAndResumeIt() throws Exception {
        controller = editor(cachedVideo("play.mp4"));
        VideoEditActivity activity = open(controller);
        VideoEditorView video = activity.findViewById(R.id.videoView);
        View playButton = activity.findViewById(R.id.ivPlay);
        TestSupport.waitUntil(video::isPlaying);
        assertEquals(View.GONE, playButton.getVisibility());

        // A touch ending on the view pauses playback and brings back the play button.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, playButton.getVisibility());

        playButton.performClick();
        TestSupport.waitUntil(video::isPlaying);
        assertEquals(View.GONE, playButton.getVisibility());
    }

    @Test
    public void leavingAsksFirstAndCleansUpTheTempFolders() throws Exception {
        controller = editor(cachedVideo("leave.mp4"));
        VideoEditActivity activity = open(controller);
        activity.findViewById(R.id.cancel).performClick();
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.exitnofinish),
                ((android.widget.TextView) confirm.findViewById(R.id.tvMessage)).getText().toString());
        // The negative button dismisses the confirmation and keeps the editor open.
        confirm.findViewById(R.id.btnNegative).performClick();
        assertFalse(activity.isFinishing());

        // The back key asks the same question; the positive button finishes the activity.
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        assertTrue(activity.isFinishing());

        controller.pause().stop().destroy();
        controller = null;
        // The "x" child is only used to reach the temp folder through getParentFile; after destroy
        // it must be empty.
        assertFalse(new File(StorageDirs.getVideoTempDir(MyApp.getAppContext()), "x").getParentFile().list().length > 0);
    }

    @Test
    public void aVideoThatCannotBeLoadedClosesTheEditor() throws Exception {
        // A one-byte file with no tracks registered in the extractor shadow cannot be loaded, so
        // the editor shows the failure toast and finishes.
        File broken = new File(RuntimeEnvironment.getApplication().getFilesDir(), "broken.mp4");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write(1);
        }
        controller = editor(broken);
        VideoEditActivity activity = controller.setup().get();
        TestSupport.waitUntil(activity::isFinishing);
        assertEquals(activity.getString(R.string.process_faild), ShadowToast.getTextOfLatestToast());
        controller = null;
    }
}
