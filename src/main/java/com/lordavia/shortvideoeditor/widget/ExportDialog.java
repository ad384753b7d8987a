/*
 * A dialog that proposes the base name of a given file for editing. On save it builds a file in
 * the same folder from the entered name and an extension, then passes it, the chosen format and a
 * fixed bit rate to the SaveListener. Cancel only dismisses the dialog and notifies the listener.
 * The listener has to be set before a button is pressed, or nothing is told.
 */
package com.lordavia.shortvideoeditor.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.lordavia.R;
import com.lordavia.shortvideoeditor.audio.AudioConverter;

import java.io.File;

/**
 * Asks for the name of the file to save, in the folder and with the extension of the proposed
 * one. Audio exports also pick the audio format; a video export hides that choice.
 */
public class ExportDialog extends Dialog {
    public interface SaveListener {
        void onSave(File outputFile, AudioConverter.OutputFormat format, AudioConverter.BitRate bitRate);

        void onCancel();
    }

    private final File proposedFile;
    private final EditText nameText;
    private final RadioGroup formatGroup;
    private SaveListener saveListener;

    public ExportDialog(Context context, File outputFile, boolean audioFormats) {
        super(context);
        setContentView(R.layout.dialog_export);
        proposedFile = outputFile;
        nameText = findViewById(R.id.etFileName);
        formatGroup = findViewById(R.id.rgFormat);
        formatGroup.setVisibility(audioFormats ? View.VISIBLE : View.GONE);
        nameText.setText(baseName(outputFile.getName()));
        findViewById(R.id.btnSave).setOnClickListener(v -> save());
        findViewById(R.id.btnCancel).setOnClickListener(v -> {
            dismiss();
            if (saveListener != null) saveListener.onCancel();
        });
    }

    public void setSaveListener(SaveListener saveListener) {
        this.saveListener = saveListener;
    }

    /**
     * Removes everything from the last dot on: "clip.mp4" becomes "clip", "a.b.c" becomes "a.b",
     * and a name without a dot is kept whole.
     */
    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private void save() {
        String name = nameText.getText().toString().trim();
        // A name that is empty or names another folder gives way to the proposed one.
        if (name.isEmpty() || name.contains(File.separator)) {
            name = baseName(proposedFile.getName());
        }
        // WAV only when that button is checked. With nothing checked, or the group hidden, the
        // format is M4A.
        AudioConverter.OutputFormat format = formatGroup.getCheckedRadioButtonId() == R.id.rbWav
                ? AudioConverter.OutputFormat.WAV : AudioConverter.OutputFormat.M4A;
        // With the choice hidden, this keeps the proposed file's own suffix: "clip.mp4" gives
        // ".mp4", and a name with no dot gives "".
        String extension = formatGroup.getVisibility() == View.VISIBLE ? format.getExtension()
                : proposedFile.getName().substring(baseName(proposedFile.getName()).length());
        dismiss();
        if (saveListener != null) {
            // The bit rate is always CBR_128 whatever the format, and the dialog is already
            // dismissed when the listener runs.
            saveListener.onSave(new File(proposedFile.getParentFile(), name + extension), format, AudioConverter.BitRate.CBR_128);
        }
    }
}
