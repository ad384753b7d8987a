/*
 * A timeline for one video that maps times in milliseconds linearly onto the view's width. Every
 * change to the span goes through setSpan, which clamps it. A drag grabs the start handle, the end
 * handle or the span between them by how close the finger is on ACTION_DOWN. Later moves shift
 * that target by the distance moved since the previous event and notify the listener each time.
 * setVideoDuration must come before initClip, because clamping uses the current duration.
 */
package com.lordavia.shortvideoeditor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A timeline of the held video with a start and an end handle. Dragging a handle, or the span
 * between them, reports the new times in milliseconds. The span is kept inside the video and at
 * least MIN_SPAN_MS long (the whole video when it is shorter). Out of cut mode the play position
 * is drawn as a line.
 */
public class VideoSeekBar extends View {
    public static final int MIN_SPAN_MS = 1000;

    public enum SeekTarget {
        start, end, move
    }

    public interface OnSeekChangeListener {
        void onSeekChanged(int startMs, int endMs, SeekTarget seekTarget);
    }

    private final Paint trackPaint = new Paint();
    private final Paint spanPaint = new Paint();
    private final Paint handlePaint = new Paint();
    private final Paint progressPaint = new Paint();
    /**
     * 12 dp in pixels, used both as the touch radius around each handle and as the drawn handle
     * width.
     */
    private final float handleWidth;
    private OnSeekChangeListener listener;
    private int duration;
    private int startTime;
    private int endTime;
    private int progress;
    private boolean cutMode;
    private boolean editable = true;
    private SeekTarget dragTarget;
    private float lastX;

    public VideoSeekBar(Context context) {
        this(context, null);
    }

    public VideoSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleWidth = 12 * context.getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.rgb(0x42, 0x42, 0x42));
        spanPaint.setColor(Color.rgb(0x19, 0x76, 0xD2));
        handlePaint.setColor(Color.rgb(0xFF, 0x6F, 0x00));
        progressPaint.setColor(Color.WHITE);
    }

    public void setSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    /**
     * A negative duration counts as 0. The span already held is clamped again to the new length.
     */
    public void setVideoDuration(int duration) {
        this.duration = Math.max(0, duration);
        setSpan(startTime, endTime);
    }

    /**
     * Shows the clip [start, end] of the video at path; handles move only when editable.
     */
    public void initClip(boolean editable, String path, int start, int end) {
        this.editable = editable;
        startTime = 0;
        endTime = duration;
        // The clip is clamped against the current duration. With a duration of 0 the span becomes
        // 0 to 0.
        setSpan(start, end);
    }

    public void setCutMode(boolean cutMode) {
        this.cutMode = cutMode;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Videos shorter than a second get their full length as the minimum, so the span must cover
     * all of them.
     */
    private int minSpan() {
        return Math.min(MIN_SPAN_MS, duration);
    }

    private void setSpan(int start, int end) {
        // End first, then start is pulled back to leave the minimum span. With duration 5000 and
        // (4500, 4800): end stays 4800, and start becomes min(4500, 3800) = 3800. With duration
        // 600: end 600, start 0.
        end = Math.max(minSpan(), Math.min(duration, end));
        start = Math.max(0, Math.min(start, end - minSpan()));
        startTime = start;
        endTime = end;
        invalidate();
    }

    private float timeToX(int time) {
        // Both conversions return 0 when the duration or the width is 0, which avoids dividing by
        // zero before layout or before a duration is set.
        return duration == 0 ? 0 : (float) time * getWidth() / duration;
    }

    private int dxToTime(float dx) {
        return getWidth() == 0 ? 0 : Math.round(dx * duration / getWidth());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false from ACTION_DOWN means the view is not sent the rest of the gesture.
        if (!editable || duration == 0) {
            return false;
        }
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Start is tested before end, so when the handles are within touch range of each
                // other, the start handle wins.
                if (Math.abs(x - timeToX(startTime)) <= handleWidth) {
                    dragTarget = SeekTarget.start;
                } else if (Math.abs(x - timeToX(endTime)) <= handleWidth) {
                    dragTarget = SeekTarget.end;
                } else if (x > timeToX(startTime) && x < timeToX(endTime)) {
                    dragTarget = SeekTarget.move;
                } else {
                    dragTarget = null;
                    return false;
                }
                lastX = x;
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (dragTarget == null) {
                    return false;
                }
                // Each change is relative to the previous event, and ACTION_UP applies its last
                // bit of movement too. The listener is called even when the delta is 0.
                int delta = dxToTime(x - lastX);
                lastX = x;
                if (dragTarget == SeekTarget.start) {
                    setSpan(startTime + delta, endTime);
                } else if (dragTarget == SeekTarget.end) {
                    setSpan(startTime, endTime + delta);
                } else {
                    // Limits the shift so neither edge leaves the video and the length stays the
                    // same. With start 4000, end 4800, duration 5000 and delta 500, the delta
                    // becomes 200, giving 4200 to 5000.
                    delta = Math.max(-startTime, Math.min(duration - endTime, delta));
                    setSpan(startTime + delta, endTime + delta);
                }
                if (listener != null) {
                    listener.onSeekChanged(startTime, endTime, dragTarget);
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        // Drawn in layers: the track, then the span, then both handles centred on their times,
        // then a 2-pixel play line outside cut mode.
        canvas.drawRect(0, 0, getWidth(), height, trackPaint);
        float startX = timeToX(startTime);
        float endX = timeToX(endTime);
        canvas.drawRect(startX, 0, endX, height, spanPaint);
        canvas.drawRect(startX - handleWidth / 2, 0, startX + handleWidth / 2, height, handlePaint);
        canvas.drawRect(endX - handleWidth / 2, 0, endX + handleWidth / 2, height, handlePaint);
        if (!cutMode) {
            float progressX = timeToX(progress);
            canvas.drawRect(progressX - 1, 0, progressX + 1, height, progressPaint);
        }
    }
}
