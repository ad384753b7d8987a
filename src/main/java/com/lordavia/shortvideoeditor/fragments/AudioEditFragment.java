/*
 * Lets the user add one extra audio file under the video held by a VideoEditorView, and sets the
 * volume of the video's own sound and of the added track. The editor view comes in through
 * setEditorView and must be set before onStart and before any seek bar moves, since both read it.
 * Picking goes out to AudioActivity through startActivityForResult. onActivityResult turns the
 * returned URI into a file path, wraps it in an AudioSegment, adds it as a track and prepares it.
 * Delete calls resetAudio, which calls removeAllTracks on the editor and hides the added-audio
 * controls again.
 */
package com.lordavia.shortvideoeditor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lordavia.R;
import com.lordavia.core.service.util.MediaPublisher;
import com.lordavia.core.service.util.TimeFormatter;
import com.lordavia.shortvideoeditor.acts.AudioActivity;
import com.lordavia.shortvideoeditor.audio2.AudioSegment;
import com.lordavia.shortvideoeditor.widget.VideoEditorView;

import java.io.File;

public class AudioEditFragment extends Fragment {
    private View rootView;
    private static final int REQUEST_CODE_PICK_AUDIO = 1;
    private VideoEditorView editorView;
    private SeekBar videoVolumeBar;
    private SeekBar addVolumeBar;
    private View addAudioLayout;
    private View addAudioView;
    private View addAudioInfoView;
    private TextView addMusicName;
    private TextView addMusicDuration;
    /**
     * Null until a pick succeeds, and null again after resetAudio.
     */
    private AudioSegment addedAudio;// the audio added
    private View selectAudioButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_audio, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // With two or more tracks the added-audio controls are shown. With zero or one they are
        // hidden and the info row takes no space (GONE).
        if(editorView.getAllTracks().size() > 1){
            addAudioLayout.setVisibility(View.VISIBLE);
            addAudioView.setVisibility(View.VISIBLE);
        } else{
            addAudioLayout.setVisibility(View.INVISIBLE);
            addAudioView.setVisibility(View.INVISIBLE);
            addAudioInfoView.setVisibility(View.GONE);
        }
    }

    public void setEditorView(VideoEditorView editorView) {
        this.editorView = editorView;
    }

    private void initViews() {
        selectAudioButton = rootView.findViewById(R.id.select_audio);
        selectAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAudioPicker();
            }
        });

        View deleteView = rootView.findViewById(R.id.delete_music);

        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteMusic();
            }
        });

        videoVolumeBar = rootView.findViewById(R.id.video_volume);
        addVolumeBar = rootView.findViewById(R.id.add_volume);
        addAudioLayout = rootView.findViewById(R.id.add_audio_ll);
        addAudioView = rootView.findViewById(R.id.add_audio);
        addAudioInfoView = rootView.findViewById(R.id.add_audio_info);

        addMusicName = rootView.findViewById(R.id.add_music_name);
        addMusicDuration = rootView.findViewById(R.id.add_music_duration);

        videoVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is divided by 100 to get a gain, so 35 gives 0.35. The same value goes
                // to both the live player and the original track, so playback and the track's
                // stored volume agree.
                float volume = (float) progress / 100;
                editorView.getVideoPlayer().setVolume(volume);
                editorView.getOriginalTrack().setVolume(volume);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        addVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same mapping as the video bar. A track that is not yet prepared is prepared with
                // the new volume; otherwise updateTrack pushes the change.
                float volume = progress / 100f;

                addedAudio.setVolume(volume);
                if(!addedAudio.isPrepared()){
                    editorView.prepareTrack(addedAudio);
                } else {
                    editorView.updateTrack(addedAudio);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    public void openAudioPicker() {
        Intent intent = new Intent(getActivity(), AudioActivity.class);
        // These are the same argument keys AudioListFragment reads to build its adapter in
        // selection mode, opened from this screen.
        intent.putExtra(AudioListFragment.SELECT_KEY, true);
        intent.putExtra(AudioListFragment.EXTRA_FROM_EDIT_AUDIO_KEY, true);
        startActivityForResult(intent, REQUEST_CODE_PICK_AUDIO);
    }

    private void onDeleteMusic() {
        resetAudio();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful result for this request code is handled, so a cancelled pick leaves
        // the current track as it was.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_PICK_AUDIO) {
            String audioPath = MediaPublisher.getPathFromUri(getActivity(), data.getData(), MediaPublisher.MediaType.Audio);
            addedAudio = new AudioSegment(AudioSegment.SegmentType.TYPE_NORMAL_AUDIO, audioPath);
            // The title is only the file name, so a path ending in /Music/song.mp3 gives song.mp3.
            addedAudio.setTitle(new File(audioPath).getName());
            editorView.addTrack(addedAudio);
            addAudioLayout.setVisibility(View.VISIBLE);
            addAudioView.setVisibility(View.VISIBLE);
            addAudioInfoView.setVisibility(View.VISIBLE);
            // The pick button stays hidden while an added track exists, and resetAudio shows it
            // again.
            selectAudioButton.setVisibility(View.GONE);

            addMusicName.setText(addedAudio.getTitle());
            // If the bar was not already at 100, this fires the listener above, which sets volume
            // 1.0 and prepares the new track. A bar left at 100 by an earlier track does not fire,
            // so the track is prepared here.
            addVolumeBar.setProgress(100);
            if (!addedAudio.isPrepared()) {
                addedAudio.setVolume(1f);
                editorView.prepareTrack(addedAudio);
            }
            // The duration is read only after the prepare steps above.
            addMusicDuration.setText(TimeFormatter.formatDuration(addedAudio.getDuration()));
        }
    }


    public void resetAudio() {
        // The whole track list is cleared, not just the added segment. Clearing addedAudio
        // afterwards marks that no added track remains.
        editorView.removeAllTracks();
        addedAudio = null;
        // Re-syncs the video bar from the original track's stored volume, with the cast
        // truncating: 0.555 becomes 55. If the progress changes, the video listener fires and
        // writes that volume back.
        videoVolumeBar.setProgress((int) (editorView.getOriginalTrack().getVolume() * 100));
        addAudioLayout.setVisibility(View.INVISIBLE);
        addAudioView.setVisibility(View.INVISIBLE);
        addAudioInfoView.setVisibility(View.GONE);
        selectAudioButton.setVisibility(View.VISIBLE);
    }
}
