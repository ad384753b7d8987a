/*
 * Calls a host uses to drive either timeline fragment: playback, source setup, cut mode and
 * progress.
 */
package com.lordavia.shortvideoeditor.fragments;

import com.lordavia.shortvideoeditor.widget.VideoEditorView;

public interface TimelineController {

    void play();

    void setEditorView(VideoEditorView editorView);

    void setVideoPath(String videoPath);

    void enterCutMode();

    void updateProgress(int time);
}
