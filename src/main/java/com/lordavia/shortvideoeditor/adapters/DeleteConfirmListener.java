/*
 * Runs when the delete dialog's OK button is pressed: it deletes the audio's Uri through
 * FileDeleter, shows a short toast naming the artist, and removes that row from the adapter.
 */
package com.lordavia.shortvideoeditor.adapters;

import android.view.View;
import android.widget.Toast;

import com.lordavia.R;
import com.lordavia.minionscore.tools.FileDeleter;

class DeleteConfirmListener implements View.OnClickListener {
    final AudioItemMenuListener menuListener;

    DeleteConfirmListener(AudioItemMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onClick(View view) {
        FileDeleter.delete(menuListener.audio.getUri(), menuListener.audioAdapter.getContext());
        // A duration of 0 is the value of Toast.LENGTH_SHORT.
        Toast.makeText(menuListener.audioAdapter.getContext(), menuListener.audioAdapter.getContext().getString(R.string.delete_succeed, new Object[] {
            menuListener.audio.getArtist()
        }), 0).show();
        // The position is read at confirm time because rows may have moved while the dialog was
        // open.
        menuListener.audioAdapter.removeItemAt(menuListener.viewHolder.getAdapterPosition());
    }
}
