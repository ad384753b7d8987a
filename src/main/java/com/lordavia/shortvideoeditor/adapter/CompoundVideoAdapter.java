/*
 * Shows a list of drawable resource ids, setting each row's ImageView from its Integer item and
 * passing taps to the base adapter's onItemClick. Positions holding a non-null item get this
 * adapter's own view type and holder. Positions holding null fall through to the base adapter's
 * view type, holder and binding.
 */
package com.lordavia.shortvideoeditor.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lordavia.R;
import com.lordavia.common.adapter.BaseRecyclerAdapter;

public class CompoundVideoAdapter extends BaseRecyclerAdapter<Integer> {
    /**
     * Returned by getItemViewType for non-null items, and checked again in both onCreateViewHolder
     * and onBindViewHolder.
     */
    private static final int VIEW_TYPE_ITEM = 2;

    public CompoundVideoAdapter(Context context) {
        super(context, false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            return new CompoundViewHolder(inflater.inflate(R.layout.item_compound_video, parent, false));
        }

        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            final CompoundViewHolder viewHolder = (CompoundViewHolder) holder;
            Integer compound = getItem(position);
            // Each item is a drawable resource id, passed straight to setImageResource.
            viewHolder.image.setImageResource(compound);

            viewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens, not captured at bind time, so the
                    // item reported stays correct after rows are inserted or removed.
                    onItemClick(getItem(viewHolder.getAdapterPosition()));
                }
            });
        }
        // The base binding runs for every holder, including this adapter's own type after it has
        // been filled.
        super.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        if (getItem(position) != null) {
            return VIEW_TYPE_ITEM;
        } else {
            return super.getItemViewType(position);
        }
    }

    private static class CompoundViewHolder extends RecyclerView.ViewHolder {
        View root;
        ImageView image;

        CompoundViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.img_item);
            root = v;
        }
    }
}
