/*
 * Shows a non-cancelable dialog with OK, cancel and start/pause buttons plus a time label, and
 * forwards button clicks to a RecordingListener. The caller drives the display: setTime updates
 * the label, showRecording enables OK and shows the pause image, and showReadyState shows the
 * start image. When a listener is set, clicking start/pause disables that button until one of the
 * two state methods re-enables it, so no second toggle can be sent before the caller responds.
 */
package com.lordavia.shortvideoeditor.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.StyleRes;

import com.lordavia.R;

/**
 * description: 录音弹出窗
 */
public class RecordingDialog extends Dialog implements View.OnClickListener {
    private ImageButton okButton, cancelButton, startPauseButton;
    private TextView timeText;
    private RecordingListener listener;

    public RecordingDialog(Context context) {
        this(context, R.style.default_dialog);
    }

    public RecordingDialog(Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_recording_layout);
        okButton = findViewById(R.id.butOK);
        cancelButton = findViewById(R.id.butCancel);
        startPauseButton = findViewById(R.id.butStartPause);
        timeText = findViewById(R.id.tvTime);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        startPauseButton.setOnClickListener(this);

        // Only showRecording enables OK, so finishing is impossible before recording has been
        // reported as started.
        okButton.setEnabled(false);
        // The Back key and outside touches do not close the dialog, so the buttons handled in
        // onClick are the way to close it.
        setCancelable(false);
    }

    public void setListener(RecordingListener listener) {
        this.listener = listener;
    }

    /**
     * 当前录制时间
     * @param time
     */
    public void setTime(String time) {
        timeText.setText(time);
    }

    /**
     * 已经录制
     */
    public void showRecording() {
        okButton.setEnabled(true);
        startPauseButton.setImageResource(R.drawable.record_pause_pressed);
        startPauseButton.setEnabled(true);
    }

    /**
     * 准备录制
     */
    public void showReadyState() {
        startPauseButton.setImageResource(R.drawable.record_start_pressed);
        startPauseButton.setEnabled(true);
    }

    /**
     * 按钮监听
     * @param view
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.butOK) {
            this.dismiss();
            if (listener != null) {
                listener.onFinish();
            }
        }else if(view.getId() == R.id.butStartPause){
            if (listener != null) {
                // The button stays disabled until showRecording or showReadyState runs; with no
                // listener set, the click does nothing at all.
                startPauseButton.setEnabled(false);
                listener.onToggleRecording();
            }
        }else if(view.getId() == R.id.butCancel){
            // Unlike OK, cancel notifies the listener before dismissing.
            if (listener != null) {
                listener.onCancel();
            }
            this.dismiss();
        }
    }

    /***
     * 录制监听器
     */
    interface RecordingListener {
        void onFinish();

        void onCancel();

        void onToggleRecording();
    }
}
