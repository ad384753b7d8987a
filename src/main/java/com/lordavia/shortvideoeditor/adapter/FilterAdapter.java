/*
 * Shows every preset from FilterPresets as a tile with an image and a name, and tracks one
 * selected position, which starts at 0. A tap selects the tile, reports the position and the
 * showHideIcon flag to the OnFilterClickListener, and redraws all tiles. When showHideIcon is set,
 * the selected tile also shows the hide icon.
 */
package com.lordavia.shortvideoeditor.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavia.R;
import com.lordavia.shortvideoeditor.filter.FilterPresets;

import java.util.Arrays;
import java.util.List;

public class FilterAdapter  extends RecyclerView.Adapter {
    private Context context;
    private List<FilterPresets.FilterPreset> filters;//这个是List形式的数据
    /**
     * Index into filters of the highlighted preset; 0 selects the first preset until changed.
     */
    private int selectedPosition = 0;
    //    这个下面会用到，公开了一个方法给外界
    private OnFilterClickListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder is the only source of holders and it always builds a
        // CoverHolder.
        bindHolder((CoverHolder) holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }

    public void setShowHideIcon(boolean showHideIcon) {
        this.showHideIcon = showHideIcon;
    }

    //只显示被选中labelimg时是否显示一个隐藏图标
    private boolean showHideIcon=false;
    public FilterAdapter(Context mContext) {
        this.context = mContext;
        // The list is fixed in size and ordered like the presets array, so positions map directly
        // to presets.
        filters=Arrays.asList(FilterPresets.getPresets());
    }

    public int getSelectedPosition(){
        return selectedPosition;
    }
    /**
     * Changes the highlight without calling the listener, then redraws every tile.
     */
    public void setSelectedPosition(int position){
        this.selectedPosition=position;
        notifyDataSetChanged();
    }
    public void setOnFilterClickListener(OnFilterClickListener listener) {
        this.listener = listener;
    }

    public CoverHolder createHolder(ViewGroup parent, int viewType) {
        return new CoverHolder(LayoutInflater.from(context).inflate(R.layout.cover_item, parent, false));
    }
    public void bindHolder(final CoverHolder holder, final int position) {
        // 对数据进行绑定
        holder.hideIcon.setVisibility(View.GONE);
        holder.coverView.setImageResource(filters.get(position).imageRes);

        if (selectedPosition == position) {
            holder.coverView.setSelected(true);
            if(showHideIcon){
                holder.hideIcon.setVisibility(View.VISIBLE);
            }
        } else {
            holder.coverView.setSelected(false);
        }
        holder.filterNameView.setText(context.getResources().getString(filters.get(position).nameRes));
        holder.coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bound position stays correct because the preset list never changes size or
                // order.
                selectedPosition = position;
                if (listener != null) {
                    listener.onFilterClick(position,showHideIcon);
                }
                // A full refresh is used because both the old and the new selected tile must be
                // redrawn.
                notifyDataSetChanged();
            }
        });

    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    static class CoverHolder extends RecyclerView.ViewHolder {
        ImageView coverView;//Adapter的img
        ImageView hideIcon;
        TextView filterNameView;
        public CoverHolder(View itemView) {
            super(itemView);
            coverView=itemView.findViewById(R.id.img_item_cover);
            hideIcon=itemView.findViewById(R.id.img_item_hide);
            filterNameView=itemView.findViewById(R.id.tv_filter);
        }
    }

    public interface OnFilterClickListener {
        void onFilterClick(int position, boolean hide);
    }
}
