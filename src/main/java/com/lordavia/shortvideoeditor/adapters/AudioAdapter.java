/*
 * Shows a list of Audio entries in a RecyclerView on top of a base adapter that also supplies rows
 * of its own, and plays one entry at a time with a single MediaPlayer. Tapping a row starts it, or
 * stops it if it is already the playing one. playingPosition marks the row that draws an animated
 * icon, and it returns to -1 when playback is stopped or finishes. The options button opens the
 * edit flow directly in edit mode and otherwise shows a popup handled by AudioItemMenuListener.
 * onAudioClick either hands the chosen Uri back to the calling activity in picker mode or opens an
 * edit screen.
 */
package com.lordavia.shortvideoeditor.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.lordavia.R;
import com.lordavia.common.TimeFormatter;
import com.lordavia.core.component.BaseAdRecyclerViewAdapter;
import com.lordavia.minionscore.tools.Logger;
import com.lordavia.minionscore.utils.entity.Audio;
import com.lordavia.shortvideoeditor.acts.AudioEditActivity;
import com.lordavia.shortvideoeditor.acts.EditHelpActivity;

import java.io.IOException;

/**
 * Adapter to display list of audio files.
 */
public class AudioAdapter extends BaseAdRecyclerViewAdapter<Audio> {
    /**
     * Marks audio rows; a row whose item is null takes the base class's view type instead.
     */
    private static final int VIEW_TYPE_ITEM = 2;
    private MediaPlayer mediaPlayer;
    private boolean isEditMode = false;
    private boolean isPicker = false;
    private Activity activity;
    /**
     * -1 means nothing is playing; otherwise it holds the adapter position of the playing row.
     */
    private int playingPosition = -1;// 正在播放的项
    
    public AudioAdapter(final Activity activity, ViewGroup listView, boolean isEditMode, boolean isPicker) {
        super(activity, listView);
        this.activity = activity;
        this.isEditMode = isEditMode;
        this.isPicker = isPicker;
        this.pageSize = 12;
    }    
    
    /***
     * 播放或停止音频。
     */
    private void playAudio(final int position) {
        // Tapping the playing row only stops it: insertAds stops and releases the player, clears
        // playingPosition and redraws the row.
        if (playingPosition == position) {
            insertAds(playingPosition);
        } else {
            // Any other row first stops the current player, which does nothing when no player
            // exists, and then gets a fresh player of its own.
            insertAds(playingPosition);
            mediaPlayer = new MediaPlayer();
            final Audio audio = getItem(position);
            if (audio == null) {
                return;
            }
            // This is set before preparing so that the prepared callback and the rebind both see
            // the new row as the playing one.
            playingPosition = position;
            try {
                mediaPlayer.setDataSource(getContext(), audio.getUri());
                // Set before prepare(), so the prepared event that follows it redraws the row.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        notifyItemChanged(playingPosition);
                    }
                });
                mediaPlayer.prepare();
                mediaPlayer.start();
                // On a natural end this clears playingPosition and redraws the old row but keeps
                // the player; the next tap on any row stops and releases it through insertAds.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The position is copied first because playingPosition must already be -1
                        // when the row rebinds, so it draws the plain icon.
                        int tmpPos = playingPosition;
                        playingPosition = -1;
                        notifyItemChanged(tmpPos);
                    }
                });
            } catch (IOException e) {
                Logger.e("mediaPlayer prepare() error", e);
                Toast.makeText(activity, R.string.play_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * In picker mode this returns the tapped audio's Uri as result data with RESULT_OK and closes
     * the activity. Otherwise it builds an ACTION_EDIT intent on that Uri and sends it to
     * AudioEditActivity when the stored flag is true, or to EditHelpActivity first when it is not.
     */
    final void onAudioClick(final int adapterPosition) {
        Audio audio = getItem(adapterPosition);

        if (audio == null)
            return;

        if (isPicker) {
            Intent result = new Intent();
            result.setData(audio.getUri());
            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
        } else {
            Intent intent = new Intent(Intent.ACTION_EDIT, audio.getUri());
            // A missing key reads as false, so until the flag is stored every edit goes through
            // the help screen.
            boolean isEditConform = getContext().getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE).getBoolean("KEY_IS_TIP_EDIT", false);
            if (isEditConform) {
                intent.setClass(getContext(), AudioEditActivity.class);
            } else {
                intent.putExtra("EXTRA_ISHELP", false);
                intent.setClass(getContext(), EditHelpActivity.class);
            }
            getContext().startActivity(intent);
        }
    }


    /**
     * Stops and releases the player when a row is playing; when nothing plays it does nothing.
     */
    public void getAdLoader() {
        if (mediaPlayer != null && playingPosition != -1) {
            insertAds(playingPosition);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) != null ? VIEW_TYPE_ITEM : super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder rvHolder, int position) {
        // Only audio rows are filled here; every row, audio ones included, then goes to the base
        // class bind.
        if (rvHolder.getItemViewType() == VIEW_TYPE_ITEM) {
            final AudioViewHolder viewHolder = (AudioViewHolder) rvHolder;

            final Audio audio = getItem(position);

            viewHolder.titleView.setText(audio.getArtist());
            viewHolder.sizeView.setText(TimeFormatter.format(audio.getSize(), "s"));
            viewHolder.durationView.setText(audio.getAlbum());
            // The icon is chosen from playingPosition on each bind, so calling notifyItemChanged
            // on a position is enough to switch that row between the animated and the plain icon.
            if (playingPosition == position) {
                setPlayingIcon(viewHolder.iconView, true);
                viewHolder.itemView.setSelected(true);
            } else {
                viewHolder.iconView.setImageResource(R.drawable.type_music);
                viewHolder.itemView.setSelected(false);
            }
            if (isEditMode) {
                viewHolder.optionsButton.setImageResource(R.drawable.edit);
            } else {
                viewHolder.optionsButton.setImageResource(R.drawable.type_more);
            }

            // The listeners read getAdapterPosition when clicked rather than the bound position,
            // so they reach the right item after rows are inserted or removed.
            viewHolder.optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isEditMode) {
                        onAudioClick(viewHolder.getAdapterPosition());
                    } else {
                        showPopupMenu(viewHolder, v);
                    }
                }
            });

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAudio(viewHolder.getAdapterPosition());
                }
            });

        }
        super.onBindViewHolder(rvHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            return new AudioViewHolder(inflater.inflate(R.layout.audio_item, parent, false));
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    // 停止播放并释放播放器
    private void insertAds(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            playingPosition = -1;
            notifyItemChanged(position);
        }
    }

    /**
     * Holds the row's views, looked up once when the row is inflated and reused on every rebind.
     */
    static class AudioViewHolder extends RecyclerView.ViewHolder {
        TextView artistView;
        TextView albumView;
        TextView titleView;
        TextView durationView;
        TextView sizeView;
        ImageView iconView;
        ImageView optionsButton;
        View itemView;

        AudioViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.fileName);
            durationView = view.findViewById(R.id.artist);
            sizeView = view.findViewById(R.id.album);
            iconView = view.findViewById(R.id.icon);
            optionsButton = view.findViewById(R.id.row_options_button);
            itemView = view;
        }
    }

    /**
     * Only the true case does anything: the music_bar drawable is cast to AnimationDrawable and
     * started, so that resource must be a frame animation.
     */
    private void setPlayingIcon(ImageView iconView, boolean isPlaying) {
        if (isPlaying) {
            iconView.setImageResource(R.drawable.music_bar);
            AnimationDrawable frameAnimation = (AnimationDrawable) iconView.getDrawable();
            frameAnimation.start();
        }
    }

    /**
     * The audio is fetched now and handed to the menu listener, so share and delete act on the
     * item that was tapped.
     */
    private void showPopupMenu(final AudioViewHolder viewHolder, View v) {
        Audio audio = getItem(viewHolder.getAdapterPosition());

        PopupMenu popup = new PopupMenu(getContext(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.video_edit_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new AudioItemMenuListener(this, audio, viewHolder));
        popup.show();
    }

}
