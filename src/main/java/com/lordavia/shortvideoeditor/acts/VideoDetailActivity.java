/*
 * Takes a file path from EXTRA_VIDEO_PATH, uses the file name as the title, and plays the file at
 * once in a VideoView with standard playback controls.
 */
package com.lordavia.shortvideoeditor.acts;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Shows and plays a saved video.
 */
public class VideoDetailActivity extends AppCompatActivity {
    public static final String EXTRA_VIDEO_PATH = "EXTRA_VIDEO_PATH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.lordavia.R.layout.activity_video_detail);
        String path = getIntent().getStringExtra(EXTRA_VIDEO_PATH);
        getSupportActionBar().setTitle(new File(path).getName());
        VideoView videoView = findViewById(com.lordavia.R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(path);
        videoView.start();
    }
}
