/*
 * Reads the select flag and the pick flag from the intent, then hosts an AudioListFragment built
 * from them in the container.
 */
package com.lordavia.shortvideoeditor.acts;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lordavia.R;
import com.lordavia.shortvideoeditor.fragments.AudioListFragment;
import com.lordavia.shortvideoeditor.fragments.BaseListFragment;

/**
 * The audio chooser: the device's audio files. In pick mode a chosen file goes back to the
 * caller.
 */
public class AudioActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        getSupportActionBar().setTitle(R.string.select_audio);
        // After a recreate the fragment manager restores the list itself. Adding it again here
        // would stack a second copy.
        if (savedInstanceState == null) {
            boolean select = getIntent().getBooleanExtra(BaseListFragment.SELECT_KEY, false);
            boolean pick = getIntent().getBooleanExtra(AudioListFragment.EXTRA_FROM_EDIT_AUDIO_KEY, false);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, AudioListFragment.newInstance(select, true, false, pick))
                    .commit();
        }
    }
}
