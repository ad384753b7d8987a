/*
 * Timeline fragment for cutting a clip. Its VideoSeekBar has start and end handles, each drag
 * seeks the editor, and play loops the selected range. setEditorView must run before onCreateView,
 * because initViews reads the editor's duration and source path right away.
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

public class VideoCutFragment extends Fragment implements TimelineController {

    private static final int REQUEST_CODE = 1;
    private String videoPath;
    public VideoSeekBar seekBar;
    private View rootView;
    private VideoEditorView editorView;
    /**
     * Start handle position from the latest start or move drag.
     */
    private int seekPosition;
    private int playPosition = 0;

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
                // Start and move drags seek to startMs and record it. End drags seek to endMs and
                // leave seekPosition unchanged.
                switch (seekTarget) {
                    case start:
                        editorView.seekTo(startMs);
                        seekPosition = startMs;
                        break;
                    case end:
                        editorView.seekTo(endMs);
                        break;
                    case move:
                        editorView.seekTo(startMs);
                        seekPosition = startMs;
                        break;
                }

            }
        });

        // The duration is set on the bar before initClip, which is given 0 and the full duration
        // as the initial range.
        seekBar.setVideoDuration(editorView.getDuration());
        seekBar.initClip(true, editorView.getVideoEditor().getSourcePath(), 0, editorView.getDuration());
    }


    @Override
    public void play() {
        // Seeks to 0, then limits repeating to the handles, so handles at 2000 and 5000 ms repeat
        // that span. The casts truncate any fraction, and the bar then leaves cut mode.
        editorView.seekTo(0);
        editorView.getVideoEditor().setRepeatRange((int) seekBar.getStartTime(), (int) seekBar.getEndTime());
        editorView.start();
        seekBar.setCutMode(false);
        playPosition = 0;
    }

    @Override
    public void enterCutMode() {
        if (seekBar != null) {
            seekBar.setCutMode(true);
        }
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
        // Before the view exists seekBar is null, so only the path is stored; initViews later
        // reads the editor directly.
        if (seekBar != null) {
            seekBar.setVideoDuration(editorView.getDuration());
            seekBar.initClip(true, editorView.getVideoEditor().getSourcePath(), 0, editorView.getDuration());
        }
    }
}
