/*
 * Covers sound in four areas: mixing picked music into the video's sound, the audio chooser's
 * list, preview, share, delete and help, the audio editor's cut and WAV or M4A saves, and joining
 * further clips onto the video. music() registers a track for the media extractor, a decoder that
 * passes samples through and a duration for the media player, so the file on disk only needs to
 * exist. Each test clears app singletons and file provider paths first, and every activity it
 * starts is kept in controllers so that leave can destroy it. The last two tests call the decoder
 * directly to check resampling and channel spreading.
 */
package com.lordavia;

import static com.lordavia.EditorTest.AUDIO_FRAMES;
import static com.lordavia.EditorTest.AUDIO_SAMPLE;
import static com.lordavia.EditorTest.VIDEO_FRAMES;
import static com.lordavia.EditorTest.VIDEO_SAMPLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.lordavia.common.MyApp;
import com.lordavia.common.StorageDirs;
import com.lordavia.shortvideoeditor.acts.AudioActivity;
import com.lordavia.shortvideoeditor.acts.AudioEditActivity;
import com.lordavia.shortvideoeditor.acts.EditHelpActivity;
import com.lordavia.shortvideoeditor.acts.VideoEditActivity;
import com.lordavia.shortvideoeditor.acts.VideoSelectActivity;
import com.lordavia.shortvideoeditor.media.Md5Utils;
import com.lordavia.shortvideoeditor.media.VideoEditorApi;
import com.lordavia.shortvideoeditor.audio2.AudioSegment;
import com.lordavia.shortvideoeditor.widget.VideoEditorView;
import com.lordavia.shortvideoeditor.widget.VideoSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Sound, the audio chooser and its editor, and joint.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TimedMediaExtractor.class, SurfaceDevice.Speaker.class})
public class SoundTest {
    // Every activity started by start or openEditor, in start order, so leave destroys each one
    // whatever the test opened.
    private final java.util.List<ActivityController<?>> controllers = new java.util.ArrayList<>();

    @Before
    public void freshProcess() throws Exception {
        TestSupport.forgetAppSingletons();
        // File provider paths are cleared along with the singletons so the share test starts from
        // a fresh lookup.
        TestSupport.forgetFileProviderPaths();
    }

    @After
    public void leave() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
    }

    // Registers the controller before setup, so the activity is still destroyed after the test if
    // setup throws.
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controllers.add(controller);
        return controller.setup().get();
    }

    /**
     * An audio file with a decodable track of stereo 44.1 kHz 16-bit samples all equal to value.
     */
    private static File music(File dir, String name, int sampleRate, short value, int bytes) throws Exception {
        return music(dir, name, sampleRate, 2, value, bytes);
    }

    private static File music(File dir, String name, int sampleRate, int channels, short value, int bytes) throws Exception {
        return music(dir, name, sampleRate, channels, value, value, bytes);
    }

    /** As above, with the left and the right channel of a stereo track holding different values. */
    private static File music(File dir, String name, int sampleRate, int channels, short left, short right, int bytes) throws Exception {
        // The file holds its own name as bytes, so it exists and has content of its own; the
        // samples are served through the extractor shadow.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes());
        }
        // The declared 10 s duration does not depend on bytes; the audio editor test reads 4000 ms
        // for four seconds of samples, not 10 s.
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", sampleRate, channels);
        format.setLong(MediaFormat.KEY_DURATION, 10_000_000L);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, AUDIO_SAMPLE);
        ByteBuffer samples = ByteBuffer.allocate(bytes).order(ByteOrder.nativeOrder());
        while (samples.hasRemaining()) {
            // A stereo frame is 4 bytes, so byte positions 0 mod 4 take left and 2 mod 4 take
            // right; for mono 2 * channels is 2, every position is even, and every sample is left.
            samples.putShort(samples.position() % (2 * channels) == 0 ? left : right);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format, samples.array());
        // The decoder copies its input to its output, so the PCM that comes out is exactly the
        // samples above.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(AUDIO_SAMPLE, AUDIO_SAMPLE, (in, out) -> out.put(in)));
        // The media player is told the file lasts 10 000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(10_000, 0));
        return file;
    }

    private static short sampleAt(byte[] pcm, int index) {
        // index counts 16-bit samples, so the byte offset is index * 2; in stereo, even indices
        // are left and odd are right.
        return ByteBuffer.wrap(pcm).order(ByteOrder.nativeOrder()).getShort(index * 2);
    }

    private static VideoEditActivity openEditor(java.util.List<ActivityController<?>> controllers) throws Exception {
        ActivityController<VideoEditActivity> controller = EditorTest.editor(EditorTest.cachedVideo("sound.mp4"));
        controllers.add(controller);
        return EditorTest.open(controller);
    }

    // The song holds 8000 on both channels and is twice the length of the video's own sound.
    @Test
    public void pickedMusicIsMixedIntoTheVideosSound() throws Exception {
        // Twice as long as the video's own sound.
        File song = music(RuntimeEnvironment.getApplication().getFilesDir(), "song.mp3", 44100, (short) 8000, 2 * AUDIO_FRAMES * AUDIO_SAMPLE);
        VideoEditActivity activity = openEditor(controllers);
        activity.findViewById(R.id.sound).performClick();
        TestSupport.waitUntil(() -> activity.findViewById(R.id.select_audio) != null);
        assertTrue(activity.findViewById(R.id.select_audio).isShown());
        activity.findViewById(R.id.select_audio).performClick();

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AudioActivity.class.getName(), chooser.intent.getComponent().getClassName());
        assertTrue(chooser.intent.getBooleanExtra("EXTRA_IS_SELECT", false));
        assertTrue(chooser.intent.getBooleanExtra("EXTRA_ISFROME_EDIT_AUDIO", false));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
        VideoEditorView video = activity.findViewById(R.id.videoView);
        assertEquals(2, video.getAllTracks().size());
        assertEquals(View.GONE, activity.findViewById(R.id.select_audio).getVisibility());

        ((SeekBar) activity.findViewById(R.id.video_volume)).setProgress(100);
        ((SeekBar) activity.findViewById(R.id.add_volume)).setProgress(50);
        activity.findViewById(R.id.in_save).performClick();
        TestSupport.waitUntil(() -> activity.findViewById(R.id.ll_edit_menu).getVisibility() == View.VISIBLE);

        byte[] mixed = Files.readAllBytes(EditorTest.tempFile("merge_audio_frame").toPath());
        // The mix takes the length of the longer source, the music.
        assertEquals(2 * AUDIO_FRAMES * AUDIO_SAMPLE, mixed.length);
        byte[] videoSound = EditorTest.samples(AUDIO_FRAMES, AUDIO_SAMPLE);
        for (int index : new int[]{0, 3000, 40_000}) {
            short original = sampleAt(videoSound, index);
            // The video's sample is halved at volume 100 and the music's 8000 is halved and then
            // taken at 50 percent: an original of 1000 mixes to 500 + 2000 = 2500.
            assertEquals((short) (original / 2 + 8000 / 2 * 0.5f), sampleAt(mixed, index));
        }
        // Past the video's own sound the music keeps its own volume.
        assertEquals((short) (8000 / 2 * 0.5f), sampleAt(mixed, 100_000));
    }

    @Test
    public void deletingTheMusicPutsTheChoiceBack() throws Exception {
        File song = music(RuntimeEnvironment.getApplication().getFilesDir(), "other.mp3", 44100, (short) 100, 8192);
        VideoEditActivity activity = openEditor(controllers);
        activity.findViewById(R.id.sound).performClick();
        TestSupport.waitUntil(() -> activity.findViewById(R.id.select_audio) != null);
        activity.findViewById(R.id.select_audio).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));

        // Deleting the music drops the second track and brings back the button to pick one.
        activity.findViewById(R.id.delete_music).performClick();
        VideoEditorView video = activity.findViewById(R.id.videoView);
        assertEquals(1, video.getAllTracks().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_audio).getVisibility());

        // Another song, its name escaped in the uri, while the volume bar still stands at 100.
        File again = music(RuntimeEnvironment.getApplication().getFilesDir(), "my s\u00f3ng.mp3", 44100, (short) 100, 8192);
        activity.findViewById(R.id.select_audio).performClick();
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(again)));
        AudioSegment added = video.getAllTracks().get(1);
        // The path matches the plain absolute path, so the escaped space and accented letter in
        // the uri were decoded.
        assertEquals(again.getAbsolutePath(), added.getPath());
        assertTrue(added.isPrepared());
    }

    // Holds one audio file and one MP4; the chooser tests expect only the audio to be listed.
    private File audioFolder() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        music(dir, "alpha.mp3", 44100, (short) 10, 8192);
        TestSupport.writeMp4(dir, "clip.mp4", 1000);
        TestSupport.installMediaStore(dir);
        return dir;
    }

    // Waits for row count - 1 to be bound, so rows up to that position can be read at once.
    private static RecyclerView audioRows(Activity activity, int count) {
        TestSupport.waitUntil(() -> activity.findViewById(R.id.videoList) != null
                && ((RecyclerView) activity.findViewById(R.id.videoList)).findViewHolderForAdapterPosition(count - 1) != null);
        return activity.findViewById(R.id.videoList);
    }

    @Test
    public void theChooserListsTheDevicesAudioAndReturnsThePickedFile() throws Exception {
        File dir = audioFolder();
        AudioActivity chooser = start(AudioActivity.class, new Intent().putExtra("EXTRA_IS_SELECT", true).putExtra("EXTRA_ISFROME_EDIT_AUDIO", true));
        RecyclerView rows = audioRows(chooser, 1);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("alpha", ((android.widget.TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fileName)).getText().toString());

        // In select mode this button hands back the file rather than opening the row menu.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_options_button).performClick();
        assertTrue(chooser.isFinishing());
        // The result's data path is the picked file's absolute path.
        assertEquals(new File(dir, "alpha.mp3").getAbsolutePath(), shadowOf(chooser).getResultIntent().getData().getPath());
    }

    @Test
    public void aTapPreviewsTheAudioAndASecondTapStopsIt() throws Exception {
        audioFolder();
        AudioActivity chooser = start(AudioActivity.class, new Intent());
        RecyclerView rows = audioRows(chooser, 1);
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        row.performClick();
        // The tap starts playback off the main thread, so the test waits for the row to show as
        // selected.
        TestSupport.waitUntil(() -> rows.findViewHolderForAdapterPosition(0).itemView.isSelected());
        ImageView icon = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.icon);
        assertTrue(icon.getDrawable() instanceof AnimationDrawable);

        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.waitUntil(() -> !rows.findViewHolderForAdapterPosition(0).itemView.isSelected());
        icon = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.icon);
        assertFalse(icon.getDrawable() instanceof AnimationDrawable);
    }

    // Opens the row's menu on the first row and clicks the item at the given position; item 0
    // shares, 1 deletes and 2 edits in the tests that follow.
    private static void chooseRowMenu(RecyclerView rows, int item) {
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_options_button).performClick();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is either the ListView itself or a group whose first child is the
        // list.
        android.widget.ListView menu = content instanceof android.widget.ListView ? (android.widget.ListView) content
                : (android.widget.ListView) ((android.view.ViewGroup) content).getChildAt(0);
        menu.performItemClick(menu.getChildAt(item), item, item);
    }

    @Test
    public void anAudioIsDeletedAfterConfirmationAndSharedThroughTheFileProvider() throws Exception {
        File dir = audioFolder();
        AudioActivity chooser = start(AudioActivity.class, new Intent());
        RecyclerView rows = audioRows(chooser, 1);

        chooseRowMenu(rows, 0);
        // The share goes out as a chooser, and the real share intent is wrapped in its
        // EXTRA_INTENT.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.lordavia.shortvideomaker.cn.minions.fileProvider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // Deleting asks first, so the positive button of the latest dialog has to be clicked.
        chooseRowMenu(rows, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        TestSupport.waitUntil(() -> rows.getAdapter().getItemCount() == 0);
        assertFalse(new File(dir, "alpha.mp3").exists());
    }

    @Test
    public void theEditHelpIsShownOnceThenTheAudioEditorOpens() throws Exception {
        audioFolder();
        AudioActivity chooser = start(AudioActivity.class, new Intent());
        RecyclerView rows = audioRows(chooser, 1);
        chooseRowMenu(rows, 2);
        Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EditHelpActivity.class.getName(), help.getComponent().getClassName());
        // The default given is true, so this passes only if the extra is present and false.
        assertFalse(help.getBooleanExtra("EXTRA_ISHELP", true));

        EditHelpActivity helpScreen = start(EditHelpActivity.class, help);
        helpScreen.findViewById(R.id.btn_got_it).performClick();
        Intent editor = shadowOf(helpScreen).getNextStartedActivity();
        assertEquals(AudioEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(help.getData(), editor.getData());

        // After the help has been through once, the same menu item starts AudioEditActivity
        // directly.
        chooseRowMenu(rows, 2);
        assertEquals(AudioEditActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    // Exports in the format chosen by formatButton and waits until the dialog has closed and the
    // named file exists in the audios folder.
    private static File saveAudio(AudioEditActivity editor, int formatButton, String name) {
        editor.findViewById(R.id.btn_save).performClick();
        android.app.Dialog export = ShadowDialog.getLatestDialog();
        export.findViewById(formatButton).performClick();
        export.findViewById(R.id.btnSave).performClick();
        File saved = new File(StorageDirs.getAudiosDir(MyApp.getAppContext()), name);
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && saved.exists());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.save_succeed), ShadowToast.getTextOfLatestToast());
        return saved;
    }

    @Test
    public void theAudioEditorSavesExactlyTheCutSpanInBothFormats() throws Exception {
        // Mono at 22 050 Hz, 2 bytes a sample, so 22050 * 2 * 4 bytes is four seconds.
        File song = music(RuntimeEnvironment.getApplication().getFilesDir(), "span.mp3", 22050, 1, (short) 700, 22050 * 2 * 4);
        AudioEditActivity editor = start(AudioEditActivity.class, new Intent(Intent.ACTION_EDIT, Uri.fromFile(song)));
        VideoSeekBar span = editor.findViewById(R.id.span_bar);
        TestSupport.waitUntil(() -> span.getEndTime() > 0 && span.getWidth() > 0);
        assertEquals(4000, span.getEndTime(), 10);
        PanelsTest.drag(span, 4000, 0, 500);
        // The start moves to 500 ms and the end to 2000 ms; the 4000 passed is the bar's full
        // length, used to place the touches.
        PanelsTest.drag(span, 4000, 4000, 2000);
        editor.findViewById(R.id.btn_cut).performClick();
        // Cutting keeps only the picked span, so 2000 - 500 = 1500 ms becomes the whole.
        assertEquals(1500, span.getEndTime(), 10);

        SurfaceDevice.installEncoders();
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(saveAudio(editor, R.id.rbWav, "span.wav").toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // In a 44-byte WAV header the data chunk's size sits at byte 40, little-endian.
        int dataSize = wav.getInt(40);
        assertEquals(wav.capacity() - 44, dataSize);
        // 1.5 s at 44 100 Hz and 2 bytes a frame is 132 300 bytes, within 882; the save is at 44.1
        // kHz though the song was at 22.05 kHz.
        assertEquals(44100 * 2 * 1.5, dataSize, 44100 * 2 * 0.01);
        // The stand-in encoder passes the PCM through, so the M4A's media data is the PCM itself.
        byte[] m4a = Files.readAllBytes(saveAudio(editor, R.id.rbM4a, "span.m4a").toPath());
        // ISO-8859-1 maps each byte to one char, so string positions equal byte positions; the
        // box's 4-byte size comes just before its type.
        int mdat = new String(m4a, "ISO-8859-1").lastIndexOf("mdat") - 4;
        // The last mdat box runs to the end of the file.
        assertEquals(m4a.length - mdat, ByteBuffer.wrap(m4a, mdat, 4).getInt());
        // The box's payload, its size less the 8-byte header, is as long as the WAV's data.
        assertEquals(dataSize, m4a.length - mdat - 8);

        // Undo brings back the full four seconds from before the cut.
        editor.findViewById(R.id.btn_undo).performClick();
        assertEquals(4000, span.getEndTime(), 10);
    }

    @Test
    public void theAudioEditorKeepsTheChannelsOfAStereoSongAtAnotherRateApart() throws Exception {
        // Left holds 8000 and right 0; 32000 * 4 * 2 bytes is two seconds of stereo at 4 bytes a
        // frame.
        File song = music(RuntimeEnvironment.getApplication().getFilesDir(), "speech.mp3", 32000, 2, (short) 8000, (short) 0, 32000 * 4 * 2);
        AudioEditActivity editor = start(AudioEditActivity.class, new Intent(Intent.ACTION_EDIT, Uri.fromFile(song)));
        VideoSeekBar span = editor.findViewById(R.id.span_bar);
        TestSupport.waitUntil(() -> span.getEndTime() > 0 && span.getWidth() > 0);

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(saveAudio(editor, R.id.rbWav, "speech.wav").toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Two seconds at 44 100 Hz and 4 bytes a frame is 352 800 bytes, within 1764, so the save
        // is resampled and still stereo.
        assertEquals(44100 * 4 * 2, wav.capacity() - 44, 44100 * 4 * 0.01);
        // Steps one 4-byte frame at a time and skips 400 bytes at each end of the data.
        for (int frame = 44 + 400; frame < wav.capacity() - 400; frame += 4) {
            assertEquals(8000, Math.abs(wav.getShort(frame)) + Math.abs(wav.getShort(frame + 2)));
            // One channel is 8000 in size and the other 0 in every frame; a frame that averaged
            // the two would read 4000 and 4000 and fail both checks.
            assertEquals(0, wav.getShort(frame) * wav.getShort(frame + 2));
        }
    }

    private static File clip(String name, int width, int height) throws Exception {
        return clip(name, width, height, 10);
    }

    /**
     * A clip for joint: its normalized copy already in the cache, frames and sound fed through the
     * media shadows. Its sound outlasts the video's, so that edits of any span find sound.
     */
    private static File clip(String name, int width, int height, int frames) throws Exception {
        // EditorTest.video is given 4 * frames as the sound's length.
        File copies = StorageDirs.getVideoTempDir(MyApp.getAppContext());
        File clip = EditorTest.video(name, width, height, frames, 4 * frames, copies);
        // The marker's name is the clip's MD5 followed by .parsed.
        new File(copies, Md5Utils.md5File(clip) + ".parsed").createNewFile();
        return clip;
    }

    // Opens the joint panel, taps its first item, checks the chooser it starts, and answers it
    // with the clip. The returned editor is the one the joined frames go into.
    private static VideoEditorApi addClip(VideoEditActivity activity, File clip) {
        activity.findViewById(R.id.joint).performClick();
        TestSupport.waitUntil(() -> activity.findViewById(R.id.recycle_cover) != null
                && ((RecyclerView) activity.findViewById(R.id.recycle_cover)).findViewHolderForAdapterPosition(0) != null);
        RecyclerView strip = activity.findViewById(R.id.recycle_cover);
        strip.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VideoSelectActivity.class.getName(), chooser.intent.getComponent().getClassName());
        assertTrue(chooser.intent.getBooleanExtra(VideoSelectActivity.EXTRA_IS_COMPOUND_SELECT_VIDEO, false));
        // The clip is given as a bare path parsed into a uri, with no file scheme.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(clip.getAbsolutePath())));
        return ((VideoEditorView) activity.findViewById(R.id.videoView)).getVideoEditor();
    }

    // Joining runs behind a dialog; the edit menu coming back after it closes marks the end of the
    // insert.
    private static void waitForInsert(VideoEditActivity activity) {
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()
                && activity.findViewById(R.id.ll_edit_menu).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aJointAppendsTheClipAndSavingKeepsIt() throws Exception {
        VideoEditActivity activity = openEditor(controllers);
        VideoEditorApi editor = addClip(activity, clip("joint.mp4", 640, 480));
        waitForInsert(activity);
        assertEquals(VIDEO_FRAMES + 10, editor.getFrames().size());
        // The first joined frame follows the last original one: VIDEO_FRAMES * 40 000 µs, which is
        // 2 000 000 µs for 50 frames.
        assertEquals(VIDEO_FRAMES * 40_000L, editor.getFrames().get(VIDEO_FRAMES).timestamp);

        // Saving the panel and then opening and closing it again keeps the joined clip.
        activity.findViewById(R.id.joint).performClick();
        activity.findViewById(R.id.in_save).performClick();
        activity.findViewById(R.id.joint).performClick();
        activity.findViewById(R.id.in_close).performClick();
        assertEquals(VIDEO_FRAMES + 10, editor.getFrames().size());
    }

    @Test
    public void aCancelledJointGivesBackTheVideoAsItWas() throws Exception {
        VideoEditActivity activity = openEditor(controllers);
        VideoEditorApi editor = addClip(activity, clip("undone.mp4", 320, 240));
        waitForInsert(activity);
        assertEquals(VIDEO_FRAMES + 10, editor.getFrames().size());
        activity.findViewById(R.id.joint).performClick();
        activity.findViewById(R.id.in_close).performClick();
        // Closing the reopened joint panel takes the clip out again, and the last frame is back at
        // (VIDEO_FRAMES - 1) * 40 000 µs.
        assertEquals(VIDEO_FRAMES, editor.getFrames().size());
        assertEquals((VIDEO_FRAMES - 1) * 40_000L, editor.getFrames().get(VIDEO_FRAMES - 1).timestamp);
    }

    @Test
    public void discardingAJointThatIsAllThatIsLeftLeavesNoFrames() throws Exception {
        VideoEditActivity activity = openEditor(controllers);
        VideoEditorApi editor = addClip(activity, clip("rest.mp4", 320, 240, 30));
        waitForInsert(activity);
        TestSupport.waitUntil(((VideoEditorView) activity.findViewById(R.id.videoView))::isPlaying);
        activity.findViewById(R.id.clip).performClick();
        TestSupport.waitUntil(() -> activity.findViewById(R.id.selectorView) != null && activity.findViewById(R.id.selectorView).getWidth() > 0);
        // The bar spans (VIDEO_FRAMES + 30) * 40 ms; the start moves from 0 to VIDEO_FRAMES * 40,
        // cutting off the original video and keeping only the joined clip's 30 frames.
        PanelsTest.drag(activity.findViewById(R.id.selectorView), (VIDEO_FRAMES + 30) * 40, 0, VIDEO_FRAMES * 40);
        activity.findViewById(R.id.out_save).performClick();
        assertEquals(30, editor.getFrames().size());

        activity.findViewById(R.id.joint).performClick();
        activity.findViewById(R.id.in_close).performClick();
        // Undoing the joint takes the clip's frames away, and since they were all that was left,
        // no frames remain.
        assertEquals(0, editor.getFrames().size());
    }

    @Test
    public void aClipOfAnotherShapeIsRefused() throws Exception {
        VideoEditActivity activity = openEditor(controllers);
        // The 640 by 480 and 320 by 240 clips above are joined, so it is the portrait shape, not
        // the size, that is refused here.
        VideoEditorApi editor = addClip(activity, clip("tall.mp4", 240, 320));
        TestSupport.waitUntil(() -> activity.getString(R.string.unsport_insert_video).equals(ShadowToast.getTextOfLatestToast()));
        // The refusal leaves the original frames as they were.
        assertEquals(VIDEO_FRAMES, editor.getFrames().size());
    }

    /**
     * Decodes the music as the editor does for a mix: to 44.1 kHz, two channels, 16 bits.
     */
    private static byte[] decodeAsTheVideosSound(File song) throws Exception {
        // The PCM is written next to the song, with .pcm added to its path.
        File out = new File(song.getPath() + ".pcm");
        com.lordavia.shortvideoeditor.audio.decode.AndroidAudioDecoder decoder = new com.lordavia.shortvideoeditor.audio.decode.AndroidAudioDecoder();
        // These targets match the mix's 44.1 kHz, two channels and two bytes a sample.
        decoder.setTargetSampleRate(44100);
        decoder.setTargetChannels(2);
        decoder.setBitDepth(2);
        decoder.decode(song.getAbsolutePath(), out.getAbsolutePath());
        return Files.readAllBytes(out.toPath());
    }

    @Test
    public void musicAtAnotherRateIsResampledToTheVideosRate() throws Exception {
        // Stereo at 22 050 Hz, 4 bytes a frame, so 22050 * 4 bytes is one second.
        File song = music(RuntimeEnvironment.getApplication().getFilesDir(), "slow.mp3", 22050, (short) 1000, 22050 * 4);
        byte[] pcm = decodeAsTheVideosSound(song);
        // One second at 44 100 Hz and 4 bytes a frame is 176 400 bytes, within 8.
        assertEquals(44100 * 4, pcm.length, 8);
        assertEquals(1000, sampleAt(pcm, 5000));
    }

    @Test
    public void monoMusicIsSpreadOverTheVideosTwoChannels() throws Exception {
        // 4096 bytes of mono are 2048 samples.
        File song = music(RuntimeEnvironment.getApplication().getFilesDir(), "mono.mp3", 44100, 1, (short) 1234, 4096);
        byte[] pcm = decodeAsTheVideosSound(song);
        // Each mono sample becomes a 4-byte stereo frame: 2048 * 4 = 8192 bytes.
        assertEquals(8192, pcm.length);
        // Samples 100 and 101 are the left and right of frame 50, and both carry the mono value.
        assertEquals(1234, sampleAt(pcm, 100));
        assertEquals(1234, sampleAt(pcm, 101));
    }
}
