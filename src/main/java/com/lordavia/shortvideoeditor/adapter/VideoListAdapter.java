/*
 * Lists videos with a trimmed name, a thumbnail, a duration and a size. A tap behaves in one of
 * two ways, chosen once in the constructor. In select mode it returns the video's path to the
 * hosting activity as result data and closes that activity. Otherwise it opens VideoEditActivity
 * with the path under "EXTRA_VIDEO_PATH". Non-null items use this adapter's holder; null positions
 * are left to the base adapter.
 */
package com.lordavia.shortvideoeditor.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavia.R;
import com.lordavia.common.MyApp;
import com.lordavia.common.adapter.BaseRecyclerAdapter;
import com.lordavia.core.service.util.TimeFormatter;
import com.lordavia.shortvideoeditor.ShortVideoApp;
import com.lordavia.shortvideoeditor.acts.VideoEditActivity;
import com.lordavia.shortvideoeditor.entiy.Video;

public class VideoListAdapter extends BaseRecyclerAdapter<Video> {
    private static final int VIEW_TYPE_ITEM = 2;
    /**
     * When true, a tap returns a picked video to the caller instead of opening the editor.
     */
    private boolean selectMode;
    /**
     * Kept so the pick result can be set on the host activity, which is then finished.
     */
    private Activity activity;

    public VideoListAdapter(Activity activity, boolean selectMode) {
        super(activity);
        // These are base adapter fields, set here once before any binding: ten per page, and
        // miMode taken from MyApp.isMi().
        pageSize = 10;
        miMode = MyApp.isMi();
        this.selectMode = selectMode;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            return new VideoViewHolder(inflater.inflate(R.layout.video_item, parent, false));
        }

        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            Video video = getItem(position);
            final VideoViewHolder viewHolder = (VideoViewHolder) holder;
            String name = video.getDisplayName();
            // The cut starts after the last slash, so "dir/clip.mp4" shows as "clip.mp4". Names
            // without a slash are shown unchanged.
            if (name.contains("/")) {
                name = name.substring(name.lastIndexOf("/") + 1, name.length());
            }
            viewHolder.nameText.setText(name);
            // The thumbnail is keyed by the full display name, not by the trimmed name shown
            // above.
            ShortVideoApp.getInstance().getImageLoader().loadImage(video.getDisplayName(), viewHolder.icon);
            // Duration is formatted with the unit suffix "s", and size through formatValue, both
            // by TimeFormatter.
            viewHolder.durationText.setText(TimeFormatter.formatWithUnit(video.getDuration(), "s"));
            viewHolder.sizeText.setText(TimeFormatter.formatValue(video.getSize()));

            viewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectMode) {
                        Intent intent = new Intent();
                        // The item is looked up at tap time through getAdapterPosition, and its
                        // path is parsed into a Uri as the result data.
                        intent.setData(Uri.parse(getItem(viewHolder.getAdapterPosition()).getPath()));
                        // RESULT_OK must be set before finish so the calling activity receives the
                        // chosen path.
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                    } else {
                        // This branch opens the editor through getContext(), not through the
                        // stored activity.
                        getContext().startActivity(new Intent(getContext(), VideoEditActivity.class).putExtra("EXTRA_VIDEO_PATH", getItem(viewHolder.getAdapterPosition()).getPath()));
                    }

                }
            });
        }
        super.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // Non-null items get the video row type; any other position keeps the base adapter's type.
        if (getItem(position) != null) {
            return VIEW_TYPE_ITEM;
        } else {
            return super.getItemViewType(position);
        }
    }

    private static class VideoViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView durationText;
        TextView sizeText;
        ImageView icon;
        View root;

        VideoViewHolder(View v) {
            super(v);
            nameText = v.findViewById(R.id.fileName);
            durationText = v.findViewById(R.id.duration);
            sizeText = v.findViewById(R.id.fileSize);
            icon = v.findViewById(R.id.icon);
            root = v;
        }
    }
}
