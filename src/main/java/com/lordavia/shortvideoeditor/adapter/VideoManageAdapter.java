/*
 * Shows saved videos as large cards, each with a thumbnail and the date it was added as its title.
 * Tapping a card opens VideoDetailActivity for that path. The edit icon opens a popup menu with
 * three actions: share, delete and edit. Share sends the file through a chooser, delete asks for
 * confirmation and then removes the file and its row, and edit opens VideoEditActivity. The base
 * adapter is set up with four items per page and the big-picture ad slot, and getAdLayout supplies
 * the ad row layout according to MyApp.isMi().
 */
package com.lordavia.shortvideoeditor.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.R;
import com.lordavia.common.GenericFileProvider;
import com.lordavia.common.MyApp;
import com.lordavia.common.service.AdSlotManager;
import com.lordavia.common.adapter.BaseRecyclerAdapter;
import com.lordavia.common.util.AppRateHelper;
import com.lordavia.common.widget.AlertMessageDialog;
import com.lordavia.shortvideoeditor.ShortVideoApp;
import com.lordavia.shortvideoeditor.acts.VideoDetailActivity;
import com.lordavia.shortvideoeditor.acts.VideoEditActivity;
import com.lordavia.shortvideoeditor.entiy.Video;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VideoManageAdapter extends BaseRecyclerAdapter<Video> {
    private static final int VIEW_TYPE_ITEM = 2;
    private List items = new ArrayList();
    /**
     * Used to build the popup menu and to start the detail, share and edit screens.
     */
    private Context context;

    public VideoManageAdapter(Context context) {
        super(context);
        // Base adapter settings, fixed at construction: the page size, the ad slot and miMode.
        pageSize = 4;
        adSlot = AdSlotManager.bigPicSlot;
        miMode = MyApp.isMi();
        this.context= context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            return new VideoBigViewHolder(inflater.inflate(R.layout.video_big_item, parent, false));
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            final VideoBigViewHolder viewHolder = (VideoBigViewHolder) holder;
            Video video = getItem(position);
            // The pattern gives year-month-day followed by hours:minutes:seconds in the device's
            // default locale; a new formatter is built on every bind.
            SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            ShortVideoApp.getInstance().getImageLoader().loadImage(video.getPath(), viewHolder.icon);
            // Date(long) reads its argument as milliseconds since the epoch, so getDateAdded is
            // treated as a millisecond value here.
            viewHolder.nameText.setText(sdf.format(new Date(video.getDateAdded())));

            viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is anchored to the tapped edit icon itself.
                    showPopupMenu(viewHolder, v);
                }
            });
            viewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //跳转到详情页面
                    Video video = getItem(viewHolder.getAdapterPosition());
                    // The item is resolved at tap time, so the path passed stays right after rows
                    // move.
                    Intent intent = new Intent(context, VideoDetailActivity.class);
                    intent.putExtra("EXTRA_VIDEO_PATH", video.getPath());
                    context.startActivity(intent);
                }
            });
        }
        super.onBindViewHolder(holder, position);
    }

    @Override
    protected int getAdLayout() {
        // Chooses the ad row layout by the same MyApp.isMi() check that sets miMode.
        if (MyApp.isMi()) {
            return R.layout.express_xiaomi_ad_video_view_item;
        } else {
            return R.layout.express_ad_video_view_item;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (getItem(position) != null) {
            return VIEW_TYPE_ITEM;
        } else {
            return super.getItemViewType(position);
        }
    }

    private static class VideoBigViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView sizeText;
        ImageView icon;
        View root;
        ImageView editButton;

        VideoBigViewHolder(View v) {
            super(v);
            nameText = v.findViewById(R.id.fileName);
            icon = v.findViewById(R.id.icon);
            editButton = v.findViewById(R.id.ivEdit);
            sizeText = v.findViewById(R.id.tvFileSize);
            root = v;
        }
    }

    /**
     * The video is fixed once, when the menu opens, at the holder's current position. All three
     * actions then use that same video even if the list changes while the menu or the confirm
     * dialog is showing.
     */
    public void showPopupMenu(final VideoBigViewHolder holder, View anchor) {
        final Video video = getItem(holder.getAdapterPosition());
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        popupMenu.getMenuInflater().inflate(R.menu.video_edit_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.share) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // The MIME type is derived from the file path.
                    shareIntent.setType(GenericFileProvider.getMimeType(video.getPath()));
                    File file = new File(video.getPath());
                    Uri fileUri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // This authority string is passed again to getUriForFile on the next line,
                        // so the two must stay identical.
                        GenericFileProvider.initAuthority("com.lordavia.shortvideomaker.cn.minions.fileProvider");
                        fileUri = GenericFileProvider.getUriForFile(file, "com.lordavia.shortvideomaker.cn.minions.fileProvider");
                        // Lets the receiving app read the content Uri without holding storage
                        // permission itself.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        fileUri = Uri.fromFile(file);
                    }
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    // The share text is the share_content string with the app name filled in.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.share_content, AppRateHelper.getAppName(context)));
                    // Starting an activity from a non-Activity context requires NEW_TASK.
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The chooser is titled with the file's name.
                    context.startActivity(Intent.createChooser(shareIntent, file.getName()));

                } else if (item.getItemId() == R.id.delete) {

                    final AlertMessageDialog dialog = new AlertMessageDialog(getContext());
                    dialog.setTitle(R.string.delete);
                    dialog.setMessage(R.string.delete_sure);
                    dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            File file = new File(video.getPath());
                            // The name is read before deleting so the toast can still show it.
                            String name = file.getName();
                            file.delete();
                            Toast.makeText(context, context.getString(R.string.delete_succeed, name), Toast.LENGTH_SHORT).show();
                            // The row is removed at the holder's position at the moment of
                            // confirmation, not at the position the menu was opened from.
                            removeItem(holder.getAdapterPosition());
                        }
                    });
                    dialog.show();

                } else if (item.getItemId() == R.id.edit) {
                    //进入编辑界面
                    getContext().startActivity(new Intent(getContext(), VideoEditActivity.class)
                            .putExtra("EXTRA_VIDEO_PATH", video.getPath()));
                }
                // Returns true for every menu item, which marks the click as handled.
                return true;
            }
        });

        popupMenu.show();
    }
}
