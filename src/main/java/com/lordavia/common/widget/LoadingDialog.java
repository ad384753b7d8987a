/*
 * A progress dialog that also serves as the media engine's ProgressListener. Callbacks may come
 * from any thread, so they are posted to a main-looper handler, which then runs setProgress on the
 * UI thread.
 */
package com.lordavia.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordavia.R;
import com.lordavia.shortvideoeditor.media.ProgressListener;

/**
 * A message with a progress bar. The editor's engine reports to it from its worker threads, so
 * every report is posted to the main thread.
 */
public class LoadingDialog extends Dialog implements ProgressListener {
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread called
     * onProgress.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView messageView;
    private final ProgressBar progressBar;

    public LoadingDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_loading);
        messageView = findViewById(R.id.tvMessage);
        progressBar = findViewById(R.id.progressBar);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    /**
     * Touches the view directly, so call it only on the main thread; other threads go through
     * onProgress.
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    @Override
    public void onProgress(final int progress) {
        handler.post(() -> setProgress(progress));
    }

    @Override
    public void onComplete() {
        // Completion is shown as progress 100, posted like any other report.
        handler.post(() -> setProgress(100));
    }

    @Override
    public void onStageChanged(int stage) {
    }
}
