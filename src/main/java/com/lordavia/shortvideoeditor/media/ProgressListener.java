/*
 * Callback for a media job's progress percentage, completion and stage changes.
 */
package com.lordavia.shortvideoeditor.media;

public interface ProgressListener {
    int STAGE_ONE = 11;
    int STAGE_TWO = 21;

    void onProgress(int progress);
    void onComplete();
    void onStageChanged(int stage);
}
