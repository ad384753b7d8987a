/*
 * Lists video files with thumbnail, name, duration and size on top of a base adapter that owns
 * every row not holding a Video. Type lookup, view creation and binding each check for the video
 * case first and otherwise fall through to the base class. What a row tap does depends on the
 * select mode fixed at construction: it either hands the video's Uri back to the calling activity
 * as its result, or opens the video in VideoEditActivity.
 */
package com.lordavia.shortvideoeditor.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lordavia.R;
import com.lordavia.common.TimeFormatter;
import com.lordavia.core.component.BaseAdRecyclerViewAdapter;
import com.lordavia.image.ImageLoader;
import com.lordavia.minionscore.utils.entity.Video;
import com.lordavia.shortvideoeditor.acts.VideoEditActivity;

/**
 * 视频列表的适配器
 */
public class VideoAdapter extends BaseAdRecyclerViewAdapter<Video> {
    /**
     * Positions where getItem returns null keep the base adapter's view type, so only real Video
     * items get this one.
     */
    private static final int TYPE_VIDEO = 2;

    /**
     * Fixed at construction; chooses between returning a result and opening the editor on tap.
     */
    private boolean selectMode;
    private Activity activity;


    public VideoAdapter(Activity activity, ViewGroup adContainer, boolean selectMode) {
        super(activity, adContainer);
        // The base adapter's pageSize, set to 10 here against 4 in VideoBigIconAdapter.
        pageSize = 10;
        this.selectMode = selectMode;
        this.activity = activity;
    }


    @Override
    public int getItemViewType(int position) {
        if ( getItem(position) != null) {
            return TYPE_VIDEO;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == TYPE_VIDEO) {
            final VideoViewHolder viewHolder = (VideoViewHolder) holder;
            Video item = getItem(position);
            viewHolder.fileNameView.setText(item.getFileName());
            ImageLoader.getInstance().getLoader().display(item.getUri(), viewHolder.iconView);
            viewHolder.durationView.setText(TimeFormatter.formatDuration(item.getDuration(),"s"));
            viewHolder.fileSizeView.setText(TimeFormatter.formatSize(item.getSize()));
            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 选择模式下把所选视频返回给调用方
                    if (selectMode) {
                        Intent data = new Intent();
                        // The position is read when the tap happens through getAdapterPosition,
                        // not taken from bind time, so a row that has moved since binding resolves
                        // to the item it shows now.
                        data.setData(getItem(viewHolder.getAdapterPosition()).getUri());
                        activity.setResult(Activity.RESULT_OK,data);
                        // Finishing the activity delivers RESULT_OK with the Uri to whoever
                        // started it for a result.
                        activity.finish();
                    }else{
                        // Outside select mode the tap opens the editor with the same Uri, started
                        // from the base adapter's context.
                        getContext().startActivity(new Intent(getContext(), VideoEditActivity.class)
                                .setData(getItem(viewHolder.getAdapterPosition()).getUri()));
                    }
                }
            });

        }

        // The base bind runs for every holder, video rows included, after the video fields are
        // set.
        super.onBindViewHolder(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_VIDEO) {
            return new VideoViewHolder(inflater.inflate(R.layout.video_item, parent, false));
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    private static class VideoViewHolder extends RecyclerView.ViewHolder {
        TextView fileNameView;
        TextView durationView;
        TextView fileSizeView;
        ImageView iconView;
        View container;

        VideoViewHolder(View itemView) {
            super(itemView);
            fileNameView = itemView.findViewById(R.id.fileName);
            durationView = itemView.findViewById(R.id.duration);
            fileSizeView = itemView.findViewById(R.id.fileSize);
            iconView = itemView.findViewById(R.id.icon);
            // container is the whole row, so the click listener covers the entire item.
            container = itemView;
        }
    }

}
