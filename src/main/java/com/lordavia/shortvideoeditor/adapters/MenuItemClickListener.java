/*
 * Handles the choices of a video item's popup menu in the big-icon list: sharing the file, asking
 * to delete it, or opening it in the editor. It keeps the adapter, the video taken when the menu
 * was opened and that row's holder, so whatever is picked acts on that video.
 */
package com.lordavia.shortvideoeditor.adapters;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.lordavia.R;
import com.lordavia.common.share.ShareHelper;
import com.lordavia.common.widget.TipDialog;
import com.lordavia.minionscore.utils.entity.Video;
import com.lordavia.shortvideoeditor.acts.VideoEditActivity;

class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    final VideoBigIconAdapter adapter;
    final Video video;
    final VideoBigIconAdapter.BigIconViewHolder holder;

    MenuItemClickListener(VideoBigIconAdapter adapter, Video video, VideoBigIconAdapter.BigIconViewHolder holder) {
        this.adapter = adapter;
        this.video = video;
        this.holder = holder;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Share builds an ACTION_SEND intent with the video's Uri as the stream and a localized
        // message that embeds the app's share link, then shows it in a chooser titled with the
        // file name.
        if (item.getItemId() == R.id.share) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_STREAM, video.getUri());
            String msg = adapter.hostContext.getResources().getString(R.string.share_content, ShareHelper.getShareLink(adapter.hostContext));
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            // hostContext is a plain Context, so this flag lets the chooser start even when it is not
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            adapter.hostContext.startActivity(Intent.createChooser(intent, video.getFileName()));

        } else if (item.getItemId() == R.id.delete) {
            // Nothing is deleted here; the dialog's positive button goes to
            // VideoDeleteConfirmListener, which gets this listener and through it the same
            // adapter, video and holder.
            final TipDialog dialog = new TipDialog(adapter.getContext());
            dialog.setTitle(R.string.delete);
            dialog.setMessage(R.string.delete_sure);
            dialog.setPositiveButton(R.string.ok, new VideoDeleteConfirmListener(this));
            dialog.show();

        } else if (item.getItemId() == R.id.edit) {

            // Edit opens VideoEditActivity with the video's Uri as the intent data, started from
            // the base adapter's context rather than hostContext.
            adapter.getContext().startActivity(new Intent(adapter.getContext(), VideoEditActivity.class)
                    .setData(video.getUri()));

        }
        // Returning true consumes every click, including ids that match none of the three
        // branches.
        return true;
    }
}
