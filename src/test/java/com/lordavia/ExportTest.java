/*
 * Runs the editor's save path on a cached video and checks what it produces: the output file, the
 * detail screen it opens, the MediaStore row and the app's own video list. Each test sets up an
 * edit through the activity's buttons, calls SurfaceDevice.installEncoders, then uses save to fill
 * in the export dialog and waits for the editor to finish. Shaders records which fragment shader
 * every GLES20 draw used, so a test can check that the chosen filter reaches every exported frame.
 * exported() reads the result back from the videos folder, and the MediaStore is pointed at DCIM
 * before each test.
 */
package com.lordavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.opengl.GLES20;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lordavia.common.MyApp;
import com.lordavia.common.StorageDirs;
import com.lordavia.shortvideoeditor.acts.VideoDetailActivity;
import com.lordavia.shortvideoeditor.acts.VideoEditActivity;
import com.lordavia.shortvideoeditor.acts.VideoSelectActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Save: the edited video is exported to a file that the app lists again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TimedMediaExtractor.class, SurfaceDevice.Codec.class, SurfaceDevice.Egl.class, SurfaceDevice.EglExt.class, SurfaceDevice.Speaker.class,
        ExportTest.Shaders.class})
public class ExportTest {
    // Built and opened fresh before each test, and destroyed after it, so no editor state carries
    // between tests.
    private ActivityController<VideoEditActivity> controller;
    private VideoEditActivity activity;

    @Before
    public void openAVideo() throws Exception {
        TestSupport.forgetAppSingletons();
        TestSupport.installMediaStore(new File(Environment.getExternalStorageDirectory(), "DCIM"));
        controller = EditorTest.editor(EditorTest.cachedVideo("export.mp4"));
        activity = EditorTest.open(controller);
    }

    @After
    public void leave() {
        controller.pause().stop().destroy();
    }

    // Gives null both when nothing was exported and when more than one file is there, so a stray
    // second file fails the tests as surely as a missing one.
    private static File exported() {
        File[] files = StorageDirs.getVideosDir(MyApp.getAppContext()).listFiles();
        return files.length == 1 ? files[0] : null;
    }

    private void save() {
        save(null);
    }

    private void save(String name) {
        activity.findViewById(R.id.save).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Video export shows no format choice; the radio group is only for the audio editor's WAV
        // and M4A saves.
        assertEquals(View.GONE, dialog.findViewById(R.id.rgFormat).getVisibility());
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.etFileName)).setText(name);
        }
        // With a null name the dialog's proposed file name is left as it is.
        dialog.findViewById(R.id.btnSave).performClick();
    }

    /**
     * Records the fragment shader of the program each draw uses.
     */
    @Implements(GLES20.class)
    public static class Shaders extends ShadowGLES20 {
        /**
         * Shader sources keyed by shader id, kept until the shader is attached to a program.
         */
        static final Map<Integer, String> sources = new ConcurrentHashMap<>();
        /**
         * Maps a program id to the source of its fragment shader.
         */
        static final Map<Integer, String> fragmentShaders = new ConcurrentHashMap<>();
        /**
         * One entry per draw, in draw order; an entry is null when the program in use had no
         * fragment shader recorded.
         */
        static final List<String> drawnWith = Collections.synchronizedList(new ArrayList<>());
        /**
         * Set by glUseProgram and read by the next glDrawArrays; volatile and the concurrent
         * collections let the test thread see what a drawing thread recorded.
         */
        static volatile int program;

        @Implementation
        protected static void glShaderSource(int shader, String source) {
            sources.put(shader, source);
        }

        @Implementation
        protected static void glAttachShader(int program, int shader) {
            // Only the fragment stage writes gl_FragColor, so a source that contains it is taken
            // as the program's fragment shader and a vertex shader is skipped.
            if (sources.get(shader).contains("gl_FragColor")) {
                fragmentShaders.put(program, sources.get(shader));
            }
        }

        @Implementation
        protected static void glUseProgram(int program) {
            Shaders.program = program;
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            // A draw is attributed to whatever program was last made current, so glUseProgram must
            // come before the draw for the entry to be right.
            drawnWith.add(fragmentShaders.get(program));
        }
    }

    @Test
    public void aSavedVideoIsWrittenRegisteredListedAndShown() throws Exception {
        activity.findViewById(R.id.effects).performClick();
        activity.findViewById(R.id.reverse).performClick();
        activity.findViewById(R.id.effects_save).performClick();
        // Encoders are installed after the reverse edit and before saving, so the edit runs
        // without them and only the export uses them.
        SurfaceDevice.installEncoders();
        // A name naming another folder gives way to the proposed one.
        save("my/clip");
        // The editor finishing is the sign that the export ended and the detail screen was
        // started.
        TestSupport.waitUntil(activity::isFinishing);

        File video = exported();
        assertTrue(video.getName().endsWith(".mp4"));
        // AUDIO_FRAMES times AUDIO_SAMPLE is the size of the video's raw sound, so a larger file
        // shows the sound was written along with the frames.
        assertTrue(video.length() > EditorTest.AUDIO_FRAMES * EditorTest.AUDIO_SAMPLE);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), detail.getStringExtra("EXTRA_VIDEO_PATH"));
        assertTrue(detail.getBooleanExtra("EXTRA_IS_CAN_REMOVE_LOGO", false));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(activity.getString(R.string.save_succeed)));

        try (Cursor row = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.ARTIST, MediaStore.Video.Media.DURATION},
                MediaStore.Video.Media.DATA + " = ?", new String[]{video.getAbsolutePath()}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(activity.getString(R.string.app_name_common), row.getString(0));
            // 2000 ms is the full length of the opened video; reversing keeps every frame, so the
            // duration does not shrink.
            assertEquals(2000, row.getLong(1));
        }

        VideoSelectActivity chooser = Robolectric.buildActivity(VideoSelectActivity.class).setup().get();
        RecyclerView mine = chooser.findViewById(R.id.videoList);
        // The chooser fills its list in the background, so the test waits for the one row to be
        // counted and bound before reading its name.
        TestSupport.waitUntil(() -> mine.getAdapter().getItemCount() == 1 && mine.findViewHolderForAdapterPosition(0) != null);
        assertEquals(video.getName(), ((TextView) mine.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fileName)).getText().toString());
    }

    @Test
    public void theChosenFilterDrawsEveryExportedFrame() throws Exception {
        activity.findViewById(R.id.filter).performClick();
        TestSupport.waitUntil(() -> activity.findViewById(R.id.recycle_cover) != null
                && ((RecyclerView) activity.findViewById(R.id.recycle_cover)).findViewHolderForAdapterPosition(2) != null);
        ((RecyclerView) activity.findViewById(R.id.recycle_cover)).findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.img_item_cover).performClick();
        // Cleared after the filter was picked, so draws from the preview are not counted and only
        // the export's draws remain.
        Shaders.drawnWith.clear();
        SurfaceDevice.installEncoders();
        save();
        TestSupport.waitUntil(activity::isFinishing);

        // One draw per frame: VIDEO_FRAMES draws means no exported frame skipped the filter and
        // none was drawn twice.
        assertEquals(EditorTest.VIDEO_FRAMES, Shaders.drawnWith.size());
        for (String shader : Shaders.drawnWith) {
            // The shader source is the failure message, so a wrong shader shows in the report.
            assertTrue(shader, shader.contains("vec3(0.393, 0.769, 0.189)"));
        }
    }

    @Test
    public void aMutedVideoIsSavedWithoutItsSound() throws Exception {
        activity.findViewById(R.id.sound).performClick();
        TestSupport.waitUntil(() -> activity.findViewById(R.id.video_volume) != null);
        ((SeekBar) activity.findViewById(R.id.video_volume)).setProgress(0);
        // Closing the sound panel is enough here: the export still uses the volume set to 0.
        activity.findViewById(R.id.in_close).performClick();
        SurfaceDevice.installEncoders();
        save();
        TestSupport.waitUntil(activity::isFinishing);

        File video = exported();
        assertTrue(video.length() > 0);
        // Without the video's sound the file stays under the size of its raw PCM, yet is not empty
        // since the frames are still written.
        assertTrue(video.length() < EditorTest.AUDIO_FRAMES * EditorTest.AUDIO_SAMPLE);
    }

    @Test
    public void aFailedExportKeepsTheEditorOpen() {
        // No installEncoders call, unlike the other tests, so this export cannot encode and must
        // fail.
        save();
        TestSupport.waitUntil(() -> activity.getString(R.string.save_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        // The failed export leaves no file behind in the videos folder.
        assertEquals(null, exported());
    }
}
