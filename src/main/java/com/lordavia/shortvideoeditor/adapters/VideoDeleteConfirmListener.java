/*
 * Deletes the file behind the menu listener's video through FileDeleter, using the adapter's
 * context. On success it shows a toast with the file name and removes the row from the adapter.
 */
package com.lordavia.shortvideoeditor.adapters;

import android.view.View;
import android.widget.Toast;

import com.lordavia.R;
import com.lordavia.minionscore.helper.FileDeleter;

/**
 * 删除确认事件
 */
class VideoDeleteConfirmListener implements View.OnClickListener {
    /**
     * Reads the video, the adapter and the holder from the menu listener that created it.
     */
    final MenuItemClickListener listener;

    VideoDeleteConfirmListener(MenuItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        //删除视频文件
        boolean deleted = FileDeleter.delete(listener.video.getUri(), (listener.adapter).getContext());
        // If the delete fails, nothing visible happens: there is no toast and the row stays.
        if (deleted) {
            // delete_succeed is a format string, and the file name fills its placeholder.
            Toast.makeText(listener.adapter.hostContext, listener.adapter.hostContext.getString(R.string.delete_succeed,listener.video.getFileName()), Toast.LENGTH_SHORT).show();
            // The position is taken from the holder at confirm time, not from when the menu was
            // opened.
            listener.adapter.removeItemAt(listener.holder.getAdapterPosition());
        }
    }
}
