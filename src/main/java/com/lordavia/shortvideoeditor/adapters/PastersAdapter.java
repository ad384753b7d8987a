/*
 * Shows drawable resource ids as images in the same item layout that CompoundVideoAdapter uses,
 * with ads turned off. A tap passes that row's resource id to the base adapter's dispatchItem.
 */
package com.lordavia.shortvideoeditor.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lordavia.R;
import com.lordavia.core.component.BaseAdRecyclerViewAdapter;

public class PastersAdapter extends BaseAdRecyclerViewAdapter<Integer> {
    private static final int VIEW_TYPE_ITEM = 2;

    public PastersAdapter(Context context, ViewGroup listView) {
        super(context, listView);
    }

    @Override
    protected boolean shouldUseAds() {
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        // Non-null ids get the image row; a null item falls back to the base class's view type.
        return getItem(position) != null ? VIEW_TYPE_ITEM : super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder rvHolder, int position) {
        if (rvHolder.getItemViewType() == VIEW_TYPE_ITEM) {
            final PasterViewHolder viewHolder = (PasterViewHolder) rvHolder;

            // The id is unboxed in setImageResource; it is not null here, because the item view
            // type is chosen only for non-null items.
            Integer resId = getItem(position);

            viewHolder.imageView.setImageResource(resId);

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id is fetched again by the position at click time, so the dispatched
                    // value follows the row after inserts or removals.
                    dispatchItem(getItem(viewHolder.getAdapterPosition()));
                }
            });

        }
        super.onBindViewHolder(rvHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            return new PasterViewHolder(inflater.inflate(R.layout.item_compound_video, parent, false));
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    private static class PasterViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        View itemView;

        PasterViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.img_item);
            itemView = view;
        }
    }
}
