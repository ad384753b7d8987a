/*
 * Shows the editing help. Its button stores KEY_IS_TIP_EDIT as true in the PRE_DEFAULT preferences
 * and closes the screen. When the screen came before an edit, the button also first starts
 * AudioEditActivity on the same file.
 */
package com.lordavia.shortvideoeditor.acts;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lordavia.R;

/**
 * How the audio editor works. Opened before the first edit (EXTRA_ISHELP false), it records that
 * the help was seen and then opens the editor on the same file.
 */
public class EditHelpActivity extends AppCompatActivity {
    public static final String EXTRA_ISHELP = "EXTRA_ISHELP";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_help);
        findViewById(R.id.btn_got_it).setOnClickListener(v -> {
            getSharedPreferences("PRE_DEFAULT", MODE_PRIVATE).edit().putBoolean("KEY_IS_TIP_EDIT", true).apply();
            // A missing extra defaults to true and is treated as help only, so no editor opens.
            if (!getIntent().getBooleanExtra(EXTRA_ISHELP, true)) {
                // Passes the data uri through unchanged, because AudioEditActivity reads its file
                // path from getData().
                startActivity(new Intent(Intent.ACTION_EDIT, getIntent().getData(), this, AudioEditActivity.class));
            }
            finish();
        });
    }
}
