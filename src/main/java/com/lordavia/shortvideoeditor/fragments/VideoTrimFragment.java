/*
 * Timeline fragment for trimming. Dragging the VideoSeekBar handles seeks the editor, end and move
 * drags also set the player's end limit, and play resumes from the stored start position. Unlike
 * the cut fragment, it lets the host set seekPosition and keeps a cutMode flag. setEditorView must
 * be called before the view is created, since initViews reads the editor's duration and source
 * path.
 */
package com.lordavia.shortvideoeditor.fragments;

import android.app.Fragment;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lordavia.R;
import com.lordavia.shortvideoeditor.widget.VideoEditorView;
import com.lordavia.shortvideoeditor.widget.VideoSeekBar;

public class VideoTrimFragment extends Fragment implements TimelineController {

    private static final int REQUEST_CODE = 1;
    private String videoPath;
    public VideoSeekBar seekBar;
    private View rootView;
    private VideoEditorView editorView;
    /**
     * Follows the bar's cut mode: set true in enterCutMode and false in play.
     */
    private boolean cutMode = false;
    /**
     * Start point for play, set by start and move drags or by setSeekPosition.
     */
    private int seekPosition;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_clip, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void setEditorView(VideoEditorView editorView) {
        this.editorView = editorView;
    }

    private void initViews() {
        seekBar = rootView.findViewById(R.id.selectorView);
        seekBar.setSeekChangeListener(new VideoSeekBar.OnSeekChangeListener() {
            @Override
            public void onSeekChanged(int startMs, int endMs, VideoSeekBar.SeekTarget seekTarget) {
                // The handle values go unchanged to seekTo and setEndLimit. Start and move
                // update seekPosition, end and move update the end position, and end leaves
                // seekPosition alone.
                switch (seekTarget) {
                    case start:
                        editorView.seekTo(startMs);
                        seekPosition = startMs;
                        break;
                    case end:
                        editorView.seekTo(endMs);
                        editorView.getVideoPlayer().setEndLimit(endMs);
                        break;
                    case move:
                        editorView.seekTo(startMs);
                        seekPosition = startMs;
                        editorView.getVideoPlayer().setEndLimit(endMs);
                        break;
                }

            }
        });

        // The bar starts out covering 0 to the full duration.
        seekBar.setVideoDuration(editorView.getDuration());
        seekBar.initClip(true, editorView.getVideoEditor().getSourcePath(), 0, editorView.getDuration());
    }

    /**
     * Lets the host move the play start without a drag.
     */
    public void setSeekPosition(int seekPosition) {
        this.seekPosition = seekPosition;
    }

    @Override
    public void play() {
        // Seeks to seekPosition and starts, then shows on the bar the position read back right
        // after start.
        editorView.seekTo(seekPosition);
        editorView.start();
        int time = editorView.getCurrentPosition();
        cutMode = false;
        seekBar.setCutMode(false);
        seekBar.setProgress(time);
    }

    @Override
    public void enterCutMode() {
        cutMode = true;
        // Unlike updateProgress this has no null check, so it must only be called after the view
        // is created.
        seekBar.setCutMode(true);
    }

    @Override
    public void updateProgress(int time) {
        if (seekBar != null) {
            seekBar.setProgress(time);
        }

    }

    @Override
    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
        // Before the view exists seekBar is null and only the path is stored; initViews later sets
        // up the bar from the editor.
        if (seekBar != null) {
            seekBar.setVideoDuration(editorView.getDuration());
            seekBar.initClip(true, editorView.getVideoEditor().getSourcePath(), 0, editorView.getDuration());
        }
    }
}
