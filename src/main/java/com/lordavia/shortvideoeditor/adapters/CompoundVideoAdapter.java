/*
 * Shows a row of image thumbnails from path strings, where an item equal to ADD_TAG draws an add
 * button instead of loading an image. A click on the add item is passed to the registered
 * OnAddClickListener, and clicks on other thumbnails do nothing here. Ads are turned off through
 * shouldUseAds, and rows whose item is null fall back to the base class's view types.
 */
package com.lordavia.shortvideoeditor.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lordavia.R;
import com.lordavia.image.ImageLoader;
import com.lordavia.core.component.BaseAdRecyclerViewAdapter;

public class CompoundVideoAdapter extends BaseAdRecyclerViewAdapter<String> {
    private static final int VIEW_TYPE_ITEM = 2;
    private OnAddClickListener addListener;
    /**
     * A list entry equal to this string is drawn as the add button instead of being loaded as an
     * image path.
     */
    public static final String ADD_TAG = "add";

    public CompoundVideoAdapter(Context context, ViewGroup listView) {
        super(context, listView);
    }

    @Override
    protected boolean shouldUseAds() {
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) != null ? VIEW_TYPE_ITEM : super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder rvHolder, int position) {
        if (rvHolder.getItemViewType() == VIEW_TYPE_ITEM) {
            final CompoundViewHolder viewHolder = (CompoundViewHolder) rvHolder;

            final String imgPath = getItem(position);
            // imgPath is not null here, because the item view type is chosen only for non-null
            // items.
            if (imgPath.equals(ADD_TAG)) {
                viewHolder.imageView.setImageResource(R.drawable.add_music);
            } else {
                ImageLoader.getInstance().getLoader().displayImage(imgPath, viewHolder.imageView);
            }
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is looked up again at click time, so the check follows the row
                    // after any inserts or removals.
                    final String tag = getItem(viewHolder.getAdapterPosition());
                    // Without a listener, taps on the add item are ignored.
                    if (tag.equals(ADD_TAG) && addListener != null) {
                        addListener.onAddClicked();
                    }
                }
            });

        }
        super.onBindViewHolder(rvHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            return new CompoundViewHolder(inflater.inflate(R.layout.item_compound_video, parent, false));
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    private static class CompoundViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        View itemView;

        CompoundViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.img_item);
            itemView = view;
        }
    }

    public void setOnAddClickListener(OnAddClickListener addListener) {
        this.addListener = addListener;
    }

    public interface OnAddClickListener {
        void onAddClicked();
    }
}
