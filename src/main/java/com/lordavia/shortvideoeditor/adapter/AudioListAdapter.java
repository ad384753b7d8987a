/*
 * Shows Audio items in a RecyclerView built on BaseRecyclerAdapter and plays a row's file in place
 * with one shared MediaPlayer. playingPosition ties the player to a single row: binding shows an
 * animated icon on that row, and starting, stopping or finishing playback changes it and refreshes
 * the affected rows. The options button either goes straight to editAudio when showEditIcon is
 * set, or opens a popup with share, delete and edit. editAudio returns the file path to the
 * calling activity in pickMode and otherwise opens an edit screen. From outside the adapter,
 * stopPlayback is the way to stop and release the player.
 */
package com.lordavia.shortvideoeditor.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.R;
import com.lordavia.common.GenericFileProvider;
import com.lordavia.common.MyApp;
import com.lordavia.common.adapter.BaseRecyclerAdapter;
import com.lordavia.common.util.AppRateHelper;
import com.lordavia.common.widget.AlertMessageDialog;
import com.lordavia.core.service.Logger;
import com.lordavia.shortvideoeditor.acts.AudioEditActivity;
import com.lordavia.shortvideoeditor.acts.EditHelpActivity;
import com.lordavia.shortvideoeditor.entiy.Audio;

import java.io.File;
import java.io.IOException;

public class AudioListAdapter extends BaseRecyclerAdapter<Audio> {
    /**
     * View type for any position whose item is non-null; positions where getItem returns null fall
     * back to the base class's view types.
     */
    private static final int VIEW_TYPE_AUDIO = 2;
    private Activity activity;
    private boolean showEditIcon=false;

    //选择模式 选中条目返回
    private boolean pickMode=false;

    public AudioListAdapter(Activity context, boolean showEditIcon, boolean pickMode) {
        super(context);
        this.activity=context;
        this.showEditIcon=showEditIcon;
        this.pickMode=pickMode;
        // Sets the base class's paging size to 12 items.
        pageSize = 12;
        miMode = MyApp.isMi();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType==VIEW_TYPE_AUDIO){
            return new AudioHolder(inflater.inflate(R.layout.audio_item, parent, false));
        }
        return super.onCreateViewHolder(parent, viewType);
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Only audio rows are filled here; the base class's binding at the end still runs for
        // every holder.
        if(holder.getItemViewType()==VIEW_TYPE_AUDIO){
            final AudioHolder audioHolder=(AudioHolder) holder;
            Audio audio = getItem(position);


            audioHolder.fileNameView.setText(audio.getTitle());
            audioHolder.albumView.setText(audio.getAlbum());
            audioHolder.artistView.setText(audio.getArtist());

            // Rows are redrawn through notifyItemChanged, so the icon follows playingPosition; the
            // else branch resets recycled views that last showed the animation.
            if (playingPosition ==position) {
                showPlayingAnimation(audioHolder.iconView,true);
                audioHolder.itemView.setSelected(true);
            }else{
                audioHolder.iconView.setImageResource(R.drawable.type_music);
                audioHolder.itemView.setSelected(false);
            }
            if(showEditIcon){
                audioHolder.optionsButton.setImageResource(R.drawable.edit);
            }else {
                audioHolder.optionsButton.setImageResource(R.drawable.type_more);
            }
            audioHolder.optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listeners read getAdapterPosition() at click time rather than the bound
                    // position, because rows shift after removeItem.
                    if(showEditIcon){
                        editAudio(audioHolder.getAdapterPosition());

                    }else {
                        showOptionsMenu(audioHolder, view);
                    }
                }
            });
            audioHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playAudio(audioHolder.getAdapterPosition());
                }
            });


        }
        super.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        if(getItem(position)!=null){
            return VIEW_TYPE_AUDIO;
        }
        return super.getItemViewType(position);
    }

    private MediaPlayer mediaPlayer;
    /**
     * Adapter position of the row being played, or -1 when none is.
     */
    private int playingPosition=-1;

    public void stopPlayback() {
        // Does nothing when no player exists or no row is marked as playing.
        if(mediaPlayer!=null&& playingPosition !=-1){
            stopPlayer(playingPosition);
        }
    }

    /**
     * music_bar is cast to AnimationDrawable, so that resource must be a frame animation; passing
     * false does nothing, and the caller resets the icon itself.
     */
    private void showPlayingAnimation(ImageView iconView,boolean showing){
        if (showing){
            iconView.setImageResource(R.drawable.music_bar);
            AnimationDrawable frameAnimation = (AnimationDrawable) iconView.getDrawable();
            frameAnimation.start();
        }
    }

    /**
     * Stops and releases the player, clears playingPosition and refreshes the given row so its
     * static icon returns; does nothing when there is no player.
     */
    private void stopPlayer(int position) {
        if(mediaPlayer!=null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer=null;
            playingPosition=-1;
            notifyItemChanged(position);
        }
    }

    private void playAudio(int position) {
        // Tapping the playing row stops it, and tapping another row switches to it. For example,
        // with row 3 playing, a tap on row 5 calls stopPlayer(3), which refreshes row 3, then
        // starts a new player for row 5 and sets playingPosition to 5.
        if (playingPosition ==position){
            stopPlayer(playingPosition);
        }else{
            stopPlayer(playingPosition);

            mediaPlayer = new MediaPlayer();

            Audio audio = getItem(position);
            if(audio==null)return;
            // playingPosition is set before preparing, so the row is marked even if preparation
            // fails below.
            playingPosition =position;

            try {

                mediaPlayer.setDataSource(audio.getPath());
                // prepare() is synchronous, so the source is fully opened before start() runs.
                mediaPlayer.prepare();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        notifyItemChanged(playingPosition);
                    }
                });
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // On completion the row is unmarked and refreshed, but the player object
                        // is kept until the next stopPlayer call.
                        int lastPlayingPosition =playingPosition;
                        playingPosition =-1;
                        notifyItemChanged(lastPlayingPosition);
                    }
                });
            } catch (IOException e) {
                Logger.error("mediaPlayer prepare() error",e);
                Toast.makeText(activity,R.string.play_error,Toast.LENGTH_SHORT).show();
            }
        }



    }

    /**
     * In pickMode the audio path goes back as the result Uri and the host activity finishes.
     * Otherwise an ACTION_EDIT intent for the path is opened in AudioEditActivity when
     * KEY_IS_TIP_EDIT is true in the PRE_DEFAULT preferences, and in EditHelpActivity with
     * EXTRA_ISHELP false when it is not.
     */
    private void editAudio(int position) {
        Audio audio = getItem(position);
        if (audio !=null&&pickMode) {
            Intent intent = new Intent();
            intent.setData(Uri.parse(audio.getPath()));
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }else{
            Intent audioEditIntent = new Intent(Intent.ACTION_EDIT, Uri.parse(audio.getPath()));
            SharedPreferences sp = getContext().getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
            if (sp.getBoolean("KEY_IS_TIP_EDIT", false)) {
                audioEditIntent.setClass(getContext(), AudioEditActivity.class);
            } else {
                audioEditIntent.putExtra("EXTRA_ISHELP", false);
                audioEditIntent.setClass(getContext(), EditHelpActivity.class);
            }
            getContext().startActivity(audioEditIntent);
        }
    }

    private void showOptionsMenu(final AudioHolder holder, View view)
    {
        // The item is taken when the menu opens, so the share, delete and edit actions all act on
        // that same Audio.
        final Audio audio = getItem(holder.getAdapterPosition());

        PopupMenu popup = new PopupMenu(getContext(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.video_edit_menu, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId()==R.id.share) {
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    String type = GenericFileProvider.getMimeType(audio.getPath());
                    intent.setType(type);
                    File shareFile = new File(audio.getPath());
                    Uri uri;
                    // On N and above the file is shared through a GenericFileProvider content Uri
                    // with a read grant for the receiving app; older versions share a plain file
                    // Uri.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        uri = GenericFileProvider.getUri(shareFile,"com.lordavia.shortvideomaker.cn.minions.fileProvider");

                        GenericFileProvider.setAuthority("com.lordavia.shortvideomaker.cn.minions.fileProvider");

                        //系统大于N时为其添加读取权限
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    } else {
                        uri = Uri.fromFile(shareFile);

                    }
                    intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                    intent.putExtra(Intent.EXTRA_TEXT, getContext()
                            .getResources().getString(R.string.share_content,AppRateHelper.getAppLink(getContext())));
                    //FLAG_ACTIVITY_NEW_TASK 不依赖于父Activity是否栈中，直接startActivity
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The chooser is titled with the file's name.
                    getContext().startActivity(Intent.createChooser(intent, shareFile.getName()));
                }
                else if(item.getItemId()==R.id.delete){
                    AlertMessageDialog dialog = new AlertMessageDialog(getContext());
                    dialog.setTitle(R.string.delete);
                    dialog.setMessage(R.string.delete_sure);
                    dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Deletes the file, shows a toast with its name and removes the row at
                            // the holder's current position.
                            File file = new File(audio.getPath());
                            String fileName=file.getName();
                            file.delete();
                            Toast.makeText(getContext(), getContext().getString(R.string.delete_succeed,fileName),Toast.LENGTH_SHORT).show();
                            removeItem(holder.getAdapterPosition());
                        }
                    });
                    dialog.show();
                }
                else if(item.getItemId()==R.id.edit){
                    editAudio(holder.getAdapterPosition());
                }
                return true;
            }
        });
        popup.show();
    }
    /**
     * Holds the views of an audio row; the itemView field refers to the same view that the
     * ViewHolder base class keeps.
     */
    private static class AudioHolder extends RecyclerView.ViewHolder {
        TextView fileNameView,artistView,albumView;
        ImageView iconView;
        View itemView;
        ImageView optionsButton;
        TextView sizeView,durationView;
        AudioHolder(View itemView) {
            super(itemView);
            fileNameView = itemView.findViewById(R.id.fileName);
            artistView=itemView.findViewById(R.id.artist);
            albumView=itemView.findViewById(R.id.album);
            iconView=itemView.findViewById(R.id.icon);
            optionsButton = itemView.findViewById(R.id.row_options_button);
            this.itemView = itemView;
        }

    }

}
