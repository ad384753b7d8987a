/*
 * Lists the cover filters from CoverFilters as image-and-name tiles and keeps one selected index.
 * Tapping a tile makes it the selected one, reports the position and the showSelectionMark flag to
 * the OnCoverSelectedListener, and rebinds every row so that only that tile draws as selected.
 * When showSelectionMark is true, the selected tile also shows an extra icon.
 */
package com.lordavia.shortvideoeditor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lordavia.R;
import com.lordavia.image.filter.CoverFilters;

import java.util.Arrays;
import java.util.List;

public class CoverMakerAdapter extends RecyclerView.Adapter<CoverMakerAdapter.CoverViewHolder> {
    /**
     * A fixed-size list view over the filters array, so getItemCount is its length and positions
     * stay stable.
     */
    private List<CoverFilters.CoverFilter> covers;
    private Context context;
    /**
     * Starting at 0 selects the first filter; setSelectedIndex does no range check, so a value
     * outside 0 to count-1 leaves no tile selected.
     */
    private int selectedIndex = 0;
    private boolean showSelectionMark = false;
    private OnCoverSelectedListener listener;

    public CoverMakerAdapter(Context context) {
        this.context = context;
        covers = Arrays.asList(CoverFilters.getFilters());
    }

    @Override
    public CoverViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CoverViewHolder(LayoutInflater.from(context).inflate(R.layout.cover_item, parent, false));
    }

    @Override
    public int getItemCount() {
        return covers.size();
    }

    /**
     * Does not rebind by itself; the change shows at the next bind, for example after
     * setSelectedIndex.
     */
    public void setShowSelectionMark(boolean showSelectionMark) {
        this.showSelectionMark = showSelectionMark;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    public void setOnCoverSelectedListener(OnCoverSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(CoverViewHolder holder, final int position) {
        // The icon is hidden first because a recycled holder may still show it from a previously
        // selected tile.
        holder.hideIcon.setVisibility(View.GONE);
        holder.coverImage.setImageResource(covers.get(position).imageResId);
        if (selectedIndex == position) {
            holder.coverImage.setSelected(true);
            if (showSelectionMark) {
                holder.hideIcon.setVisibility(View.VISIBLE);
            }
        } else {
            holder.coverImage.setSelected(false);
        }
        holder.filterName.setText(context.getResources().getString(covers.get(position).nameResId));
        holder.coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, tapping tile 2 while tile 0 is selected sets selectedIndex to 2,
                // reports (2, flag), and the full rebind clears tile 0. Capturing position is
                // sound here because the list never changes size.
                selectedIndex = position;
                if (listener != null) {
                    listener.onCoverSelected(position, showSelectionMark);
                }
                notifyDataSetChanged();
            }
        });
    }

    static class CoverViewHolder extends RecyclerView.ViewHolder {
        ImageView coverImage;
        ImageView hideIcon;
        TextView filterName;

        public CoverViewHolder(View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.img_item_cover);
            hideIcon = itemView.findViewById(R.id.img_item_hide);
            filterName = itemView.findViewById(R.id.tv_filter);
        }
    }

    public interface OnCoverSelectedListener{
        /**
         * hasSelected carries showSelectionMark, not whether the tile was selected before.
         */
        void onCoverSelected(int position, boolean hasSelected);
    }
}
