/*
 * Opens a cached two-second video in the editor, drives one panel at a time through its buttons,
 * and then reads back what the editor holds. frameOrder re-reads the first byte of every held
 * frame from the video file, which is the index of the sample it came from, so clipping, reversing
 * and repeating show up as a list of indices. Timestamps come from the editor's FrameChunk list,
 * stretched sound from temp files, and the preview and export filters through reflection. drag
 * turns milliseconds into touch positions on a VideoSeekBar, and the other sound tests reuse it.
 * FrameTimes is enabled for one test only, to see decoder input times.
 */
package com.lordavia;

import static com.lordavia.EditorTest.AUDIO_FRAMES;
import static com.lordavia.EditorTest.AUDIO_SAMPLE;
import static com.lordavia.EditorTest.VIDEO_FRAMES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lordavia.shortvideoeditor.acts.VideoEditActivity;
import com.lordavia.shortvideoeditor.media.FrameChunk;
import com.lordavia.shortvideoeditor.media.VideoEditorApi;
import com.lordavia.shortvideoeditor.media.VideoEditorPlayer;
import com.lordavia.shortvideoeditor.widget.VideoEditorView;
import com.lordavia.shortvideoeditor.widget.VideoSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.b.a_2;

/**
 * The editor's panels, from their buttons, on an opened video; the held frames and PCM are read
 * afterwards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TimedMediaExtractor.class, SurfaceDevice.Speaker.class})
public class PanelsTest {
    // Rebuilt before each test; editor is the VideoEditorApi behind the VideoEditorView, read once
    // after the editor opens.
    private ActivityController<VideoEditActivity> controller;
    private VideoEditActivity activity;
    private VideoEditorView video;
    private VideoEditorApi editor;

    @Before
    public void openAVideo() throws Exception {
        TestSupport.forgetAppSingletons();
        controller = EditorTest.editor(EditorTest.cachedVideo("panels.mp4"));
        activity = EditorTest.open(controller);
        video = activity.findViewById(R.id.videoView);
        editor = video.getVideoEditor();
    }

    @After
    public void leave() {
        controller.pause().stop().destroy();
    }

    // Waits until the panel's list has bound position 2, since the filter test picks the item at
    // that position.
    private RecyclerView panelList() {
        TestSupport.waitUntil(() -> activity.findViewById(R.id.recycle_cover) != null
                && ((RecyclerView) activity.findViewById(R.id.recycle_cover)).findViewHolderForAdapterPosition(2) != null);
        return activity.findViewById(R.id.recycle_cover);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // The condition always holds, so this adds no check; it only lets TestSupport.waitUntil
        // make one pass after the click before the next step.
        TestSupport.waitUntil(() -> true);
    }

    /**
     * The first byte of each held frame: the index of the sample it came from.
     */
    private List<Integer> frameOrder() throws Exception {
        List<Integer> order = new ArrayList<>();
        try (RandomAccessFile file = new RandomAccessFile(editor.getVideoPath(), "r")) {
            for (FrameChunk frame : editor.getFrames()) {
                // Each frame's bytes start at its offset in the file the editor holds, so one read
                // after the seek gives the index as 0 to 255.
                file.seek(frame.offset);
                order.add(file.read());
            }
        }
        return order;
    }

    // Both ends are included: range(10, 40) has 31 entries.
    private static List<Integer> range(int from, int to) {
        List<Integer> list = new ArrayList<>();
        for (int i = from; i <= to; i++) list.add(i);
        return list;
    }

    private VideoSeekBar seekBar() {
        // drag maps milliseconds through the bar's width, so with a width of 0 every touch would
        // land at x = 0.
        TestSupport.waitUntil(() -> activity.findViewById(R.id.selectorView) != null
                && activity.findViewById(R.id.selectorView).getWidth() > 0);
        return activity.findViewById(R.id.selectorView);
    }

    private static void drag(VideoSeekBar bar, int fromMs, int toMs) {
        drag(bar, 2000, fromMs, toMs);
    }

    // Touches down at fromMs, moves to the midpoint and lifts at toMs, all at y = 10 and with one
    // event time. With a 1000-pixel bar and a 2000 ms duration, 400 ms lands at x = 200; the float
    // cast comes first so the division does not truncate.
    static void drag(VideoSeekBar bar, int duration, int fromMs, int toMs) {
        float fromX = (float) fromMs * bar.getWidth() / duration;
        float toX = (float) toMs * bar.getWidth() / duration;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void clipKeepsThePickedSpan() throws Exception {
        click(R.id.clip);
        VideoSeekBar bar = seekBar();
        // Dragging from 0 grabs the start handle and dragging from 2000 grabs the end handle.
        drag(bar, 0, 400);
        drag(bar, 2000, 1600);
        assertEquals(400, bar.getStartTime());
        assertEquals(1600, bar.getEndTime());

        click(R.id.out_save);
        // At 40 ms a frame, 400 ms is frame 10 and 1600 ms is frame 40, so frames 10 to 40 are
        // kept, 31 in all.
        assertEquals(range(10, 40), frameOrder());
        // The kept frames are retimed to start at 0 instead of at 400 ms.
        assertEquals(0, editor.getFrames().get(0).timestamp);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_out_bottom).getVisibility());
    }

    @Test
    public void theSeekBarKeepsItsSpanInsideTheVideoAndASecondLong() {
        click(R.id.clip);
        VideoSeekBar bar = seekBar();
        // The end handle stops at the video's end: 2600 is clamped to 2000.
        drag(bar, 2000, 2600);
        assertEquals(2000, bar.getEndTime());
        // The start can come no closer than 1000 ms to the end at 2000, so a drag to 1800 stops at
        // 1000.
        drag(bar, 0, 1800);
        assertEquals(1000, bar.getStartTime());
        // Below 0 the start is clamped to 0.
        drag(bar, 1000, -500);
        assertEquals(0, bar.getStartTime());
        // With the start at 0, the end stops at 1000 to keep the span a second long.
        drag(bar, 2000, 300);
        assertEquals(1000, bar.getEndTime());
        // A touch at 500 falls inside the 0 to 1000 span, so the whole span moves; a shift of 1500
        // would reach 1500 to 2500, so it stops at the video's end, 1000 to 2000, still a second
        // long.
        drag(bar, 500, 2000);
        assertEquals(1000, bar.getStartTime());
        assertEquals(2000, bar.getEndTime());
    }

    @Test
    public void reverseTurnsTheHeldVideoAroundWhenSaved() throws Exception {
        click(R.id.effects);
        click(R.id.reverse);
        click(R.id.effects_save);
        // Expected order: VIDEO_FRAMES - 1 down to 0.
        List<Integer> reversed = range(0, VIDEO_FRAMES - 1);
        Collections.reverse(reversed);
        assertEquals(reversed, frameOrder());
        assertEquals(0, editor.getFrames().get(0).timestamp);
    }

    @Test
    public void reverseTappedOffAgainLeavesTheVideoForward() throws Exception {
        click(R.id.effects);
        click(R.id.reverse);
        // A second tap turns reverse off before the panel is saved.
        click(R.id.reverse);
        click(R.id.effects_save);
        assertEquals(range(0, VIDEO_FRAMES - 1), frameOrder());
    }

    @Test
    public void repeatPlaysThePickedSpanThreeTimes() throws Exception {
        click(R.id.effects);
        click(R.id.flashback);
        VideoSeekBar bar = seekBar();
        drag(bar, 0, 400);
        drag(bar, 2000, 1400);
        click(R.id.out_save);

        // The span 400 to 1400 ms covers frames 10 to 35. Frames 0 to 35 play, then 10 to 35 twice
        // more, then 36 to the end: 36 + 26 + 26 + 14 = 102 frames.
        List<Integer> expected = range(0, 35);
        expected.addAll(range(10, 35));
        expected.addAll(range(10, 35));
        expected.addAll(range(36, VIDEO_FRAMES - 1));
        assertEquals(expected, frameOrder());
        // Every frame keeps 40 ms, so 102 frames last 4080 ms.
        assertEquals(expected.size() * 40, video.getVideoPlayer().getDuration());
    }

    // The speed choice only exists once the speed panel is open, so the test waits for it before
    // clicking.
    private void pickSpeed(int choiceId) {
        click(R.id.effects);
        click(R.id.speedUp);
        TestSupport.waitUntil(() -> activity.findViewById(choiceId) != null);
        activity.findViewById(choiceId).performClick();
    }

    @Test
    public void speedDividesTheTimestampsAndStretchesTheSound() throws Exception {
        pickSpeed(R.id.speed_double);
        click(R.id.in_save);
        TestSupport.waitUntil(() -> activity.findViewById(R.id.ll_edit_menu).getVisibility() == View.VISIBLE);

        // Double speed halves each timestamp: the second frame moves from 40 000 µs to 20 000 µs.
        assertEquals(20_000L, editor.getFrames().get(1).timestamp);
        long stretched = EditorTest.tempFile("speed").length();
        long original = (long) AUDIO_FRAMES * AUDIO_SAMPLE;
        // The stretched sound must come within a tenth of the original PCM size of half that size,
        // which allows for the stretcher not giving an exact half.
        assertTrue("stretched to " + stretched, Math.abs(stretched - original / 2) < original / 10);
    }

    @Test
    public void speedCancelledWithBackLeavesTheDataAlone() throws Exception {
        pickSpeed(R.id.speed_double);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_in_bottom).getVisibility());
        // Even after an explicit applySpeed(null), the second frame keeps its 40 000 µs, so
        // nothing of the picked double speed was kept by the back key.
        editor.applySpeed(null);
        assertEquals(40_000L, editor.getFrames().get(1).timestamp);
    }

    /**
     * Records the display time of each video frame queued to a decoder.
     */
    @Implements(MediaCodec.class)
    public static class FrameTimes extends ShadowMediaCodec {
        /**
         * Filled from the decoder's thread; synchronizedList alone does not make iterating safe,
         * which is why the test's check holds the list's lock.
         */
        static final List<Long> times = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
            // Only buffers of exactly EditorTest.VIDEO_SAMPLE bytes are recorded, which keeps
            // buffers of other sizes out of the list.
            if (size == EditorTest.VIDEO_SAMPLE) {
                times.add(presentationTimeUs);
            }
            // Passing the buffer on keeps the decoding going; without it the preview would stall.
            super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
        }
    }

    @Test
    @Config(shadows = FrameTimes.class)
    public void fourTimesTheSpeedFeedsEverySecondFrameToThePreview() throws Exception {
        List<Integer> fed = Collections.synchronizedList(new ArrayList<>());
        // The decoder records each input's first byte, the sample index, and copies the input to
        // the output as it is.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> {
            // get(position) reads without moving the position, so out.put(in) still copies the
            // whole buffer; empty buffers are skipped.
            if (in.hasRemaining()) fed.add((int) in.get(in.position()));
            out.put(in);
        }));
        pickSpeed(R.id.speed_quadruple);
        // Frames a, a+2, a+4, a+6 in a row: at normal speed every frame is fed.
        TestSupport.waitUntil(() -> {
            // Holding the list's lock while reading keeps the decoder thread from adding to it
            // mid-scan.
            synchronized (fed) {
                for (int i = 3; i < fed.size(); i++) {
                    int start = fed.get(i - 3);
                    if (fed.get(i - 2) == start + 2 && fed.get(i - 1) == start + 4 && fed.get(i) == start + 6) {
                        return true;
                    }
                }
                return false;
            }
        });
        // Each shown frame stands for two 40 ms frames, shown in a quarter of their time.
        TestSupport.waitUntil(() -> {
            synchronized (FrameTimes.times) {
                List<Long> times = FrameTimes.times;
                for (int i = 3; i < times.size(); i++) {
                    // Two 40 000 µs frames at four times speed take 80 000 / 4 = 20 000 µs, so
                    // three such gaps in a row show the pace was kept.
                    if (times.get(i) - times.get(i - 1) == 20_000 && times.get(i - 1) - times.get(i - 2) == 20_000
                            && times.get(i - 2) - times.get(i - 3) == 20_000) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void aFilterIsPreviewedAndKeptForTheExport() throws Exception {
        click(R.id.filter);
        RecyclerView filters = panelList();
        filters.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.img_item_cover).performClick();

        // a_2.a_3.SEPIA is what the cover at position 2 selects, both for the preview view and for
        // export.
        assertSame(a_2.a_3.SEPIA, video.getCurrentFilterType());
        // filterType is private in VideoEditorPlayer, so it is read by reflection from the editor
        // instance.
        Field exportFilter = VideoEditorPlayer.class.getDeclaredField("filterType");
        exportFilter.setAccessible(true);
        assertSame(a_2.a_3.SEPIA, exportFilter.get(editor));

        // An edit reopens the preview, which puts the filter back once it knows the video's size.
        Object picked = previewFilter();
        click(R.id.effects);
        click(R.id.reverse);
        click(R.id.effects_save);
        TestSupport.waitUntil(() -> previewFilter() != picked && "SEPIA".equals(field(previewFilter(), "name")));
    }

    private static Object field(Object owner, String name) {
        // Walks from the object's own class up through its superclasses, so a private field
        // declared in a parent is found too.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // declared higher up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /**
     * The preview renderer's filter: the last of its group.
     */
    private Object previewFilter() {
        // Reads the renderer of the view, then its filter, then that filter's filters list; each
        // step is a private field found through field().
        List<?> group = (List<?>) field(field(field(video, "renderer"), "filter"), "filters");
        return group.get(group.size() - 1);
    }

    @Test
    public void aStickerShowsOverTheVideoAndStaysWhenSaved() {
        click(R.id.paster);
        RecyclerView stickers = panelList();
        stickers.findViewHolderForAdapterPosition(1).itemView.performClick();

        ImageView sticker = activity.findViewById(R.id.iv_paster);
        assertEquals(View.VISIBLE, sticker.getVisibility());
        // The drawable is checked by the resource it was made from.
        assertEquals(R.drawable.sticker_heart, shadowOf(sticker.getDrawable()).getCreatedFromResId());
        click(R.id.out_save);
        assertEquals(View.VISIBLE, sticker.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_out_bottom).getVisibility());

        // Reopening the sticker panel and closing it hides even the sticker that was saved before.
        click(R.id.paster);
        click(R.id.out_close);
        assertEquals(View.GONE, sticker.getVisibility());

        // A fresh pick followed by the back key hides the new sticker and the panel alike.
        click(R.id.paster);
        stickers = panelList();
        stickers.findViewHolderForAdapterPosition(1).itemView.performClick();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, sticker.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_out_bottom).getVisibility());
    }
}
