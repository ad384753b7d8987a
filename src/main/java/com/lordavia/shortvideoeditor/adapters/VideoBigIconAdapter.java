/*
 * Lists videos with a large thumbnail and the file name, leaving every row that holds no Video to
 * the base adapter. Tapping a row opens VideoDetailActivity for that video, and tapping its edit
 * icon opens a popup menu whose choices MenuItemClickListener handles with this adapter, the video
 * and the holder. hostContext, the context passed in, starts the detail screen and anchors the
 * popup, and the menu listener reads it directly.
 */
package com.lordavia.shortvideoeditor.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.lordavia.R;
import com.lordavia.core.component.BaseAdRecyclerViewAdapter;
import com.lordavia.image.ImageLoader;
import com.lordavia.minionscore.utils.entity.Video;
import com.lordavia.shortvideoeditor.acts.VideoDetailActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页视频列表的适配器(文件名,分享,删除)
 */
public class VideoBigIconAdapter extends BaseAdRecyclerViewAdapter<Video> {
    /**
     * The same value VideoAdapter uses; positions with a null item keep the base type.
     */
    private static final int TYPE_VIDEO = 2;

    /**
     * This field is package-visible because MenuItemClickListener and VideoDeleteConfirmListener read
     * it directly.
     */
    Context hostContext;
    private List list = new ArrayList<>();


    public VideoBigIconAdapter(Context context, ViewGroup adContainer) {
        super(context, adContainer);
        // The base adapter's pageSize, 4 here against 10 in VideoAdapter.
        pageSize = 4;
        hostContext = context;
    }


    @Override
    public int getItemViewType(int position) {
        if (getItem(position) != null) {
            return TYPE_VIDEO;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == TYPE_VIDEO) {
            final BigIconViewHolder bigIconHolder = (BigIconViewHolder) holder;
            Video video = getItem(position);
            ImageLoader.getInstance().getLoader().display(video.getUri(), bigIconHolder.iconView);
            bigIconHolder.fileNameView.setText(video.getFileName());
            // Both listeners are set again on each bind, replacing those left from the item the
            // holder showed before.
            bigIconHolder.editView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopupMenu(bigIconHolder, view);


                }
            });
            bigIconHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The video is looked up again by the holder's current position when tapped,
                    // shadowing the one from bind time, so the intent matches what the row shows
                    // now.
                    Video video = getItem(bigIconHolder.getAdapterPosition());
                    Intent videoIntent = new Intent(hostContext, VideoDetailActivity.class);
                    videoIntent.setData(video.getUri());
                    bigIconHolder.fileNameView.setText(video.getFileName());
                    // The detail screen gets the video both as the data Uri and, under the key
                    // EXTRA_FILE_NAME, as its file name.
                    videoIntent.putExtra("EXTRA_FILE_NAME", video.getFileName());

                    hostContext.startActivity(videoIntent);

                }
            });

        }
        // The base bind runs for every holder, video rows included.
        super.onBindViewHolder(holder, position);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_VIDEO) {
            return new BigIconViewHolder(inflater.inflate(R.layout.video_big_item, parent, false));
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    /**
     * Package-visible so MenuItemClickListener can take it as a constructor parameter.
     */
    static class BigIconViewHolder extends RecyclerView.ViewHolder {
        TextView fileNameView;
        ImageView iconView;
        ImageView editView;
        TextView fileSizeView;
        View container;

        BigIconViewHolder(View itemView) {
            super(itemView);
            fileNameView = itemView.findViewById(R.id.fileName);
            iconView = itemView.findViewById(R.id.icon);
            editView = itemView.findViewById(R.id.ivEdit);
            fileSizeView = itemView.findViewById(R.id.tvFileSize);
            container = itemView;
        }
    }


    /**
     * 显示关联popupMenu
     */
    public void showPopupMenu(BigIconViewHolder bigIconHolder, View view) {

        //点击对应的Video
        final Video currentVideo = getItem(bigIconHolder.getAdapterPosition());

        // The popup is anchored to the tapped edit icon.
        PopupMenu popupMenu = new PopupMenu(hostContext, view);

        // The ids in video_edit_menu are what MenuItemClickListener matches against share, delete
        // and edit; an item with any other id is consumed and does nothing.
        popupMenu.getMenuInflater().inflate(R.menu.video_edit_menu, popupMenu.getMenu());
        // The video was taken when the menu opened, so the later choice acts on it even if
        // positions shift before the click.
        popupMenu.setOnMenuItemClickListener(new MenuItemClickListener(this, currentVideo, bigIconHolder));
        popupMenu.show();

    }


}
