package com.lordavia.shortvideoeditor.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;

import com.lordavia.R;
import com.lordavia.shortvideoeditor.widget.VideoEditorView;

/**
 * The speed choices. A pick plays the video from the start at that speed; saving is the
 * activity's saveSpeed.
 */
public class SpeedPanel extends Fragment {
    private VideoEditorView editorView;
    private String videoPath;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_speed, container, false);
        RadioGroup speeds = rootView.findViewById(R.id.speed_group);
        speeds.setOnCheckedChangeListener((group, checkedId) -> {
            View choice = group.findViewById(checkedId);
            editorView.getVideoEditor().setSpeed(Float.parseFloat((String) choice.getTag()));
            editorView.seekTo(0);
            editorView.start();
        });
        return rootView;
    }

    public void setEditorView(VideoEditorView editorView) {
        this.editorView = editorView;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }
}
