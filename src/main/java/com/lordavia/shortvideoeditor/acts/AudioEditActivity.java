/*
 * Loads an audio file for editing on the EventRegistry pool while a modal dialog shows. The result
 * is posted back through mainHandler, so clip and the views are touched only on the main thread.
 * Cut and undo change clip and then redraw the span bar over the clip's new length. Saving asks
 * for a file and format through ExportDialog, exports on the pool, and reports the outcome in a
 * toast.
 */
package com.lordavia.shortvideoeditor.acts;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lordavia.R;
import com.lordavia.common.MyApp;
import com.lordavia.common.StorageDirs;
import com.lordavia.common.widget.LoadingDialog;
import com.lordavia.core.service.Logger;
import com.lordavia.core.service.task.EventRegistry;
import com.lordavia.core.service.util.TimeFormatter;
import com.lordavia.shortvideoeditor.audio.AudioClip;
import com.lordavia.shortvideoeditor.audio.AudioConfig;
import com.lordavia.shortvideoeditor.audio.AudioConverter;
import com.lordavia.shortvideoeditor.widget.ExportDialog;
import com.lordavia.shortvideoeditor.widget.VideoSeekBar;

import java.io.File;

/**
 * Opens an audio file with AudioClip: the user picks a span, keeps only it (cut), undoes, and
 * saves the clip to the app's audio folder.
 */
public class AudioEditActivity extends AppCompatActivity {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the background open succeeds. The buttons use it without a check.
     */
    private AudioClip clip;
    private VideoSeekBar spanBar;
    private TextView infoText;
    private LoadingDialog progressDialog;
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_edit);
        // The intent's data uri is used only by its path, as a file path.
        path = getIntent().getData().getPath();
        getSupportActionBar().setTitle(new File(path).getName());
        spanBar = findViewById(R.id.span_bar);
        infoText = findViewById(R.id.tv_info);
        findViewById(R.id.btn_cut).setOnClickListener(v -> {
            // The span bar works in milliseconds and cut takes seconds: 1500 ms becomes 1.5.
            clip.cut(spanBar.getStartTime() / 1000.0, spanBar.getEndTime() / 1000.0);
            showClip();
        });
        findViewById(R.id.btn_undo).setOnClickListener(v -> {
            if (clip.canUndo()) {
                clip.undo();
                showClip();
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(v -> save());
        progressDialog = new LoadingDialog(this);
        progressDialog.setMessage(getString(R.string.in_processing));
        // Not cancelable, so the dialog stays up until the load or the export posts its result.
        progressDialog.setCancelable(false);
        progressDialog.show();
        EventRegistry.getInstance().execute(() -> {
            try {
                final AudioClip opened = AudioClip.open(path, fraction -> true, progressDialog);
                // Posting moves the dismiss and the view updates to the main thread, since this
                // lambda runs on a pool thread.
                mainHandler.post(() -> {
                    progressDialog.dismiss();
                    clip = opened;
                    // A null result from open counts as a failure, the same as an exception.
                    if (clip == null) {
                        fail(R.string.play_error);
                    } else {
                        showClip();
                    }
                });
            } catch (Exception e) {
                Logger.e("open audio", e);
                mainHandler.post(() -> {
                    progressDialog.dismiss();
                    fail(R.string.play_error);
                });
            }
        });
    }

    private void fail(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
        finish();
    }

    private int durationMs() {
        // Milliseconds from frame count and sample rate, with the product taken as a long: 3000000
        // frames at 44100 Hz give 3000000000 / 44100 = 68027 ms, and that product would overflow
        // an int.
        return (int) ((long) clip.getFrameCount() * 1000 / clip.getSampleRate());
    }

    private void showClip() {
        spanBar.setVideoDuration(durationMs());
        // Resets the selection to the whole clip, 0 to its duration, so after a cut or an undo the
        // bar spans the new length.
        spanBar.initClip(true, path, 0, durationMs());
        infoText.setText(TimeFormatter.formatDuration(durationMs()));
    }

    private void save() {
        // The dialog offers the song's name; the chosen format gives the extension.
        File proposed = new File(StorageDirs.getAudiosDir(MyApp.getAppContext()), new File(path).getName());
        ExportDialog exportDialog = new ExportDialog(this, proposed, true);
        exportDialog.setSaveListener(new ExportDialog.SaveListener() {
            @Override
            public void onSave(final File outputFile, final AudioConverter.OutputFormat format, AudioConverter.BitRate bitRate) {
                progressDialog.show();
                // Rounds up to whole blocks of getFrameSamples: with 1024 per block, 2048 frames
                // give 2 and 2049 give 3.
                final int maxFrame = (clip.getFrameCount() + clip.getFrameSamples() - 1) / clip.getFrameSamples();
                EventRegistry.getInstance().execute(() -> {
                    boolean saved;
                    try {
                        // The format is matched by name, so only OutputFormat constants named M4A
                        // or WAV export. Any other name throws IllegalArgumentException here,
                        // which the catch reports as a failed save.
                        clip.exportFormat(outputFile, AudioConfig.ExportFormat.valueOf(format.name()), new AudioConfig.ExportOptions(), 0, maxFrame, progressDialog);
                        saved = true;
                    } catch (Exception e) {
                        Logger.e("save audio", e);
                        saved = false;
                    }
                    // The lambda below needs an effectively final copy of the result.
                    final boolean done = saved;
                    mainHandler.post(() -> {
                        progressDialog.dismiss();
                        Toast.makeText(AudioEditActivity.this, done ? R.string.save_succeed : R.string.save_failed, Toast.LENGTH_SHORT).show();
                    });
                });
            }

            @Override
            public void onCancel() {
            }
        });
        exportDialog.show();
    }
}
