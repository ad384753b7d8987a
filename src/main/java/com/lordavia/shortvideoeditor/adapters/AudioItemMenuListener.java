/*
 * Handles the share, delete and edit entries of a row's popup for an Audio captured when the menu
 * opened. Share sends the audio Uri with a share text through a chooser titled with the artist.
 * Delete asks for confirmation in a TipDialog and leaves the work to DeleteConfirmListener, and
 * edit calls the adapter's onAudioClick with the row's current position.
 */
package com.lordavia.shortvideoeditor.adapters;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.lordavia.R;
import com.lordavia.common.share.ShareHelper;
import com.lordavia.common.widget.TipDialog;
import com.lordavia.minionscore.utils.entity.Audio;

class AudioItemMenuListener implements PopupMenu.OnMenuItemClickListener {
    /**
     * These fields are package-visible because DeleteConfirmListener reads all three when the
     * deletion is confirmed.
     */
    final AudioAdapter audioAdapter;
    final Audio audio;
    final AudioAdapter.AudioViewHolder viewHolder;

    AudioItemMenuListener(AudioAdapter audioAdapter, Audio audio, AudioAdapter.AudioViewHolder viewHolder) {
        this.audioAdapter = audioAdapter;
        this.audio = audio;
        this.viewHolder = viewHolder;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuitem) {
        // A null audio consumes the click without doing anything.
        if (audio == null) {
            return true;
        }
        if (menuitem.getItemId() == R.id.share) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, audio.getUri());
            intent.putExtra(Intent.EXTRA_TEXT, audioAdapter.getContext().getResources().getString(R.string.share_content, new Object[] {
                ShareHelper.getShareLink(audioAdapter.getContext())
            }));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            audioAdapter.getContext().startActivity(Intent.createChooser(intent, audio.getArtist()));
        } else if (menuitem.getItemId() == R.id.delete) {
            TipDialog mDeleteDialog = new TipDialog(audioAdapter.getContext());
            mDeleteDialog.setTitle(R.string.delete);
            mDeleteDialog.setMessage(R.string.delete_sure);
            mDeleteDialog.setPositiveButton(R.string.ok, new DeleteConfirmListener(this));
            mDeleteDialog.show();
        } else if (menuitem.getItemId() == R.id.edit) {
            audioAdapter.onAudioClick(viewHolder.getAdapterPosition());
        }
        // Every click, matched or not, is reported as handled.
        return true;
    }
}
