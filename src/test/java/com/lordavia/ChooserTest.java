package com.lordavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.lordavia.common.MyApp;
import com.lordavia.core.service.util.MediaPublisher;
import com.lordavia.shortvideoeditor.acts.VideoDetailActivity;
import com.lordavia.shortvideoeditor.acts.VideoEditActivity;
import com.lordavia.shortvideoeditor.acts.VideoSelectActivity;
import com.lordavia.shortvideoeditor.entiy.Video;
import com.lordavia.shortvideoeditor.fragments.VideoListFragment;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The video chooser, as a user meets it, on MP4 files in a folder that the MediaStore stand-in
 * serves.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooserTest {
    private File mediaDir;
    /**
     * Written as 12000 ms; besides party it is the only file the All tab lists before a test adds
     * its own.
     */
    private File beach;
    private File party;

    @Before
    public void setUp() throws Exception {
        mediaDir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        beach = TestSupport.writeMp4(mediaDir, "beach.mp4", 12000);
        party = TestSupport.writeMp4(mediaDir, "party.mp4", 3500);
        TestSupport.writeMp4(mediaDir, "notes.txt", 1000);
        TestSupport.installMediaStore(mediaDir);
        TestSupport.forgetFileProviderPaths();
        TestSupport.forgetAppSingletons();
    }

    /**
     * Writes a video and registers it through MediaPublisher with the app's common name, which is
     * what puts it in the My Videos tab (see the test at the end of setUp's users, where only such
     * a video shows there).
     */
    private File exportedVideo(String name, long durationMs) throws Exception {
        File file = TestSupport.writeMp4(mediaDir, name, durationMs);
        MediaPublisher.addToMediaStore(file, durationMs, "video/avc", RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getString(R.string.app_name_common));
        return file;
    }

    private static RecyclerView listOf(View page) {
        return page.findViewById(R.id.videoList);
    }

    /**
     * Index 0 is the My Videos tab and index 1 the All tab, in the order the activity adds its
     * fragments; the fragment's view must already exist.
     */
    private static RecyclerView page(VideoSelectActivity activity, int index) {
        VideoListFragment fragment = (VideoListFragment) activity.getSupportFragmentManager().getFragments().get(index);
        return listOf(fragment.getView());
    }

    /**
     * Waits for more than the item count: the holder for the last position must also be bound, so
     * later findViewHolderForAdapterPosition calls for positions below count return a row and not
     * null.
     */
    private static void waitForRows(RecyclerView list, int count) {
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count
                && list.findViewHolderForAdapterPosition(count - 1) != null);
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * setup() runs the activity through create, start and resume; the wait ends once the first
     * tab's list has an adapter, since loading happens off the main thread.
     */
    private static VideoSelectActivity startChooser(Intent intent) {
        VideoSelectActivity activity = Robolectric.buildActivity(VideoSelectActivity.class, intent).setup().get();
        TestSupport.waitUntil(() -> page(activity, 0).getAdapter() != null);
        return activity;
    }

    @Test
    public void myVideosListsTheAppsOwnVideosWithNameDurationAndSize() throws Exception {
        // The app's own exported video is the only row in My Videos even though beach and party
        // sit in the same folder.
        File saved = exportedVideo("2026-12-16-10-00-00.mp4", 8000);
        VideoSelectActivity activity = startChooser(new Intent());

        RecyclerView mine = page(activity, 0);
        waitForRows(mine, 1);
        assertEquals("2026-12-16-10-00-00.mp4", text(mine, 0, R.id.fileName));
        // 8000 ms is shown as whole seconds, "8s", and the size as the raw byte count followed by
        // "B".
        assertEquals("8s", text(mine, 0, R.id.duration));
        assertEquals(saved.length() + "B", text(mine, 0, R.id.fileSize));
    }

    @Test
    public void allVideosLoadWhenTheirTabIsFirstShown() {
        VideoSelectActivity activity = startChooser(new Intent());
        RecyclerView all = page(activity, 1);
        // Before its tab is selected the All list has an adapter but no rows, so its query only
        // runs on first display.
        assertEquals(0, all.getAdapter().getItemCount());

        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        tabs.getTabAt(1).select();
        waitForRows(all, 2);
        assertEquals(2, all.getAdapter().getItemCount());
    }

    @Test
    public void tappingAVideoOpensTheEditorOnItsPath() {
        VideoSelectActivity activity = startChooser(new Intent());
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        RecyclerView all = page(activity, 1);
        waitForRows(all, 2);

        all.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), started.getComponent().getClassName());
        String path = started.getStringExtra("EXTRA_VIDEO_PATH");
        // Rows are not held to a fixed order, so the first row may be either of the two videos.
        assertTrue(path.equals(beach.getAbsolutePath()) || path.equals(party.getAbsolutePath()));
    }

    @Test
    public void theSystemPickersVideoOpensTheEditor() {
        VideoSelectActivity activity = startChooser(new Intent());
        // The "other" menu item launches the system picker for any video type; its result comes
        // back through receiveResult below.
        shadowOf(activity).clickMenuItem(R.id.action_other);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("video/*", picker.getType());

        // A file Uri in the picker's result becomes that file's absolute path for the editor.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(party)));
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(party.getAbsolutePath(), editor.getStringExtra("EXTRA_VIDEO_PATH"));
    }

    @Test
    public void storageDocumentsFromTheSystemPickerOpenTheEditorOnTheirPaths() {
        String authority = "com.android.externalstorage.documents";
        // Registering a provider for DocumentsContract.PROVIDER_INTERFACE makes the package
        // manager report a documents provider for this authority, which
        // DocumentsContract.isDocumentUri looks up before the chooser treats the Uris below as
        // documents.
        ResolveInfo documents = new ResolveInfo();
        documents.providerInfo = new ProviderInfo();
        documents.providerInfo.authority = authority;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
        VideoSelectActivity activity = startChooser(new Intent());
        shadowOf(activity).clickMenuItem(R.id.action_other);
        Intent picker = shadowOf(activity).getNextStartedActivity();

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUri(authority, "primary:DCIM/party.mp4")));
        assertEquals(party.getAbsolutePath(), shadowOf(activity).getNextStartedActivity().getStringExtra("EXTRA_VIDEO_PATH"));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUri(authority, "raw:" + beach.getAbsolutePath())));
        assertEquals(beach.getAbsolutePath(), shadowOf(activity).getNextStartedActivity().getStringExtra("EXTRA_VIDEO_PATH"));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUri(authority, "msf:party")));
        assertNull(shadowOf(activity).getNextStartedActivity().getStringExtra("EXTRA_VIDEO_PATH"));
    }

    @Test
    public void aRecordingOpensTheEditorEvenAfterTheChooserWasRecreated() {
        // Uses the controller directly so the same instance can save state and be destroyed later.
        ActivityController<VideoSelectActivity> controller = Robolectric.buildActivity(VideoSelectActivity.class).setup();
        controller.get().findViewById(R.id.take_video).performClick();
        Intent camera = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes through a FileProvider content Uri under the app's own authority
        // rather than a file Uri.
        assertEquals("com.lordavia.shortvideomaker.cn.minions.fileProvider", output.getAuthority());

        Bundle state = new Bundle();
        // The chooser is destroyed after saving state, as when the system reclaims it while the
        // camera runs; the new instance never sent the camera intent, so the output path has to
        // come back from the saved Bundle.
        controller.saveInstanceState(state).pause().stop().destroy();
        VideoSelectActivity again = Robolectric.buildActivity(VideoSelectActivity.class).setup(state).get();
        // Request code 2 with null data: the camera's result carries nothing, so the path comes
        // only from the restored state.
        shadowOf(again).callOnActivityResult(2, Activity.RESULT_OK, null);

        Intent editor = shadowOf(again).getNextStartedActivity();
        String path = editor.getStringExtra("EXTRA_VIDEO_PATH");
        // The recording lands in the app's videos folder under external storage with an .mp4 name.
        assertTrue(path.startsWith(new File(Environment.getExternalStorageDirectory(), "lordavia/ShortVideoMaker/Videos").getAbsolutePath()));
        assertTrue(path.endsWith(".mp4"));
    }

    @Test
    public void jointSelectionHidesRecordingAndReturnsThePath() {
        // In joint selection the record button is hidden and a picked video is handed back to the
        // caller instead of opening the editor.
        VideoSelectActivity activity = startChooser(new Intent().putExtra(VideoSelectActivity.EXTRA_IS_COMPOUND_SELECT_VIDEO, true));
        assertEquals(View.GONE, activity.findViewById(R.id.take_video).getVisibility());
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        RecyclerView all = page(activity, 1);
        waitForRows(all, 2);

        all.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The result's data Uri is a path Uri of a file that exists, not a content Uri.
        assertTrue(new File(shadowOf(activity).getResultIntent().getData().getPath()).exists());
    }

    @Test
    public void aPickedFileInJointSelectionIsReturnedToo() {
        VideoSelectActivity activity = startChooser(new Intent().putExtra(VideoSelectActivity.EXTRA_IS_COMPOUND_SELECT_VIDEO, true));
        shadowOf(activity).clickMenuItem(R.id.action_other);
        // The picker is started for result with the joint-selection request code, which is how its
        // result is routed back to the caller.
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VideoSelectActivity.REQUEST_PICK_VIDEO_COMPOUND, request.requestCode);
        Intent picker = request.intent;
        // A content Uri with an unknown authority resolves to no file, so the chooser stays open;
        // the file Uri after it is returned and finishes it.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/video/1")));
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(beach)));
        assertEquals(beach.getAbsolutePath(), shadowOf(activity).getResultIntent().getData().getPath());
        assertTrue(activity.isFinishing());
    }

    private RecyclerView manageList(AppCompatActivity host) {
        // The list fragment is hosted by a plain activity here, outside the chooser; commitNow
        // makes its view exist before listOf reads it, and the wait expects the single video the
        // calling test exported.
        VideoListFragment fragment = VideoListFragment.newInstance(true, true, true, true, false);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = listOf(fragment.getView());
        waitForRows(list, 1);
        return list;
    }

    /**
     * Picks an entry of the most recent popup window; its content is either the ListView itself, a
     * view holding one with android.R.id.list, or a group whose first child is the list.
     */
    private static void chooseFromPopup(int position) {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView menu = content instanceof ListView ? (ListView) content : content.findViewById(android.R.id.list);
        if (menu == null) {
            menu = (ListView) ((android.view.ViewGroup) content).getChildAt(0);
        }
        // Passes the row's view, its position and the same number as its id, as an adapter item
        // click does.
        menu.performItemClick(menu.getChildAt(position), position, position);
    }

    @Test
    public void savedVideosOpenTheirDetailAndTheMenuDeletesAfterConfirmation() throws Exception {
        File saved = exportedVideo("kept.mp4", 5000);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView list = manageList(host);

        // Tapping a saved row opens the detail screen on that video's path.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(saved.getAbsolutePath(), detail.getStringExtra("EXTRA_VIDEO_PATH"));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivEdit).performClick();
        // Entry 1 of the row's edit popup deletes; the deletion only happens after the dialog's
        // positive button.
        chooseFromPopup(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        // waitForRows cannot wait for zero rows because it looks up the holder at position count -
        // 1, so the item count is polled directly.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 0);
        assertFalse(saved.exists());
        assertEquals(host.getString(R.string.delete_succeed, "kept.mp4"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theManageMenuSharesThroughTheFileProvider() throws Exception {
        exportedVideo("shared.mp4", 5000);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView list = manageList(host);

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivEdit).performClick();
        // Entry 0 of the edit popup shares the video.
        chooseFromPopup(0);
        Intent chooser = shadowOf(host).getNextStartedActivity();
        // Sharing goes through a chooser intent that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/mp4", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lordavia.shortvideomaker.cn.minions.fileProvider", stream.getAuthority());
        assertEquals(host.getString(R.string.share_content, host.getString(R.string.app_name)), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theDetailScreenPlaysTheSavedVideo() throws Exception {
        File saved = exportedVideo("detail.mp4", 5000);
        // Gives the shadow media player a 5000 ms duration and no preparation delay for this path,
        // so the VideoView can prepare and start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class,
                new Intent().putExtra("EXTRA_VIDEO_PATH", saved.getAbsolutePath()).putExtra("EXTRA_IS_CAN_REMOVE_LOGO", true)).setup().get();
        VideoView videoView = detail.findViewById(R.id.videoView);
        assertEquals(saved.getAbsolutePath(), shadowOf(videoView).getVideoPath());
        // The detail screen starts playback by itself once set up.
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
    }

    /**
     * A device's retriever hands out a new bitmap each call; Robolectric's hands out the one it
     * was given, which the thumbnail code recycles after scaling it. Memory may be collected
     * while a frame is read, as on a device.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class FreshFrameRetriever extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            // Forces a collection just before the frame is read, so thumbnail code that depends on
            // unreferenced bitmaps staying alive shows it here.
            System.gc();
            Bitmap frame = super.getFrameAtTime(timeUs, option);
            // The immutable copy is what the caller may recycle; null still comes back when no
            // frame was registered for the source and time.
            return frame == null ? null : frame.copy(frame.getConfig(), false);
        }
    }

    @Test
    @Config(shadows = FreshFrameRetriever.class)
    public void rowsShowAFrameOfTheVideoAsThumbnail() {
        // A 320x240 red frame registered at time 0 only for beach; party has none, so the wait
        // passes once either row shows a bitmap.
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(beach.getAbsolutePath()), 0, frame);
        VideoSelectActivity activity = startChooser(new Intent());
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        RecyclerView all = page(activity, 1);
        waitForRows(all, 2);

        TestSupport.waitUntil(() -> {
            for (int i = 0; i < 2; i++) {
                ImageView icon = all.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.icon);
                if (icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap() != null) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void theArtistFilterAndTheSearchKeywordNarrowTheList() throws Exception {
        // The exported video carries the app's name, so My Videos lists only mine.mp4 while All
        // lists it with beach and party, 3 rows.
        exportedVideo("mine.mp4", 4000);
        VideoSelectActivity activity = startChooser(new Intent());
        RecyclerView mine = page(activity, 0);
        waitForRows(mine, 1);
        assertEquals("mine.mp4", text(mine, 0, R.id.fileName));

        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        RecyclerView all = page(activity, 1);
        waitForRows(all, 3);
        VideoListFragment allFragment = (VideoListFragment) activity.getSupportFragmentManager().getFragments().get(1);
        // search works on the loaded rows of the All tab; "bea" matches only beach.mp4.
        allFragment.search("bea");
        waitForRows(all, 1);
        assertEquals("beach.mp4", text(all, 0, R.id.fileName));
    }

    @Test
    public void savedVideosShowTheDateTheyWereAdded() throws Exception {
        // Inserted by hand, rather than through exportedVideo, so DATE_ADDED can be set to a known
        // value.
        File saved = TestSupport.writeMp4(mediaDir, "dated.mp4", 3000);
        long addedSeconds = 1_700_000_000L;
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(MediaStore.Video.Media.DATA, saved.getAbsolutePath());
        values.put(MediaStore.Video.Media.DURATION, 3000);
        values.put(MediaStore.Video.Media.DATE_ADDED, addedSeconds);
        // The ARTIST value is what places this video among the app's saved videos in the manage
        // list.
        values.put(MediaStore.Video.Media.ARTIST, MyApp.getAppContext().getString(R.string.app_name_common));
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView list = manageList(host);

        // DATE_ADDED is in seconds, so 1_700_000_000 becomes 1_700_000_000_000 ms before
        // formatting; the saved row shows this timestamp in its fileName view instead of the file
        // name.
        String expected = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(addedSeconds * 1000));
        assertEquals(expected, text(list, 0, R.id.fileName));
    }

    @Test
    public void aVideoKeepsItsPathThroughAParcel() {
        Video video = new Video();
        video.setPath("/sdcard/DCIM/beach.mp4");
        video.setDisplayName("beach.mp4");
        video.setDuration(12000);
        video.setSize(4096);
        Parcel parcel = Parcel.obtain();
        video.writeToParcel(parcel, 0);
        // The read position is rewound to 0 so CREATOR reads from where writeToParcel started
        // writing.
        parcel.setDataPosition(0);
        Video copy = Video.CREATOR.createFromParcel(parcel);
        assertEquals("/sdcard/DCIM/beach.mp4", copy.getPath());
        assertEquals("beach.mp4", copy.getDisplayName());
        assertEquals(12000, copy.getDuration());
        assertEquals(4096, copy.getSize());
        assertNotNull(copy);
    }
}
