/*
 * Shows a list of video paths as thumbnails, where an entry equal to ADD_TAG is drawn as an add
 * button instead. Thumbnails load through the app's icon cache. Tapping the add entry calls the
 * OnAddClickListener given to setOnAddClickListener.
 */
package com.lordavia.shortvideoeditor.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lordavia.R;
import com.lordavia.common.adapter.BaseRecyclerAdapter;
import com.lordavia.shortvideoeditor.ShortVideoApp;

public class CoverAdapter extends BaseRecyclerAdapter<String> {
    private static final int VIEW_TYPE_ITEM = 2;
    /**
     * Marker entry for the add button; a real path equal to "add" would also be drawn and handled
     * as the add button.
     */
    public static final String ADD_TAG="add";
    private OnAddClickListener addListener;

    public CoverAdapter(Context context) {
        // Passes false to the base class constructor, whose meaning is defined there.
        super(context,false);
    }



    private static class AddHolder extends RecyclerView.ViewHolder {
        ImageView thumbView;
        View itemView;
        AddHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.img_item);
            this.itemView = itemView;
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType==VIEW_TYPE_ITEM){
            return new AddHolder(inflater.inflate(R.layout.item_compound_video, parent, false));
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder.getItemViewType()==VIEW_TYPE_ITEM){
            final AddHolder addHolder=(AddHolder)holder;
            final String path=getItem(position);
            // getItem is non-null here, because this view type is only given to positions whose
            // item is non-null.
            if(path.equals(ADD_TAG)){
                addHolder.thumbView.setImageResource(R.drawable.add_music);
            }
            else {
                // Thumbnail loading for real paths is delegated to the shared icon cache, keyed by
                // path.
                ShortVideoApp.getInstance().getIconCache().loadIcon(path, addHolder.thumbView);
            }
            addHolder.thumbView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the add entry reacts to taps, and only when an OnAddClickListener has been
                    // set.
                    if(getItem(addHolder.getAdapterPosition()).equals(ADD_TAG)&&addListener!=null){
                        addListener.onAddClick();
                    }
                }
            });


        }
        // The base class's binding still runs after this one for every holder.
        super.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // Any non-null item uses the thumbnail layout; null positions fall back to the base
        // class's view types.
        if(getItem(position)!=null){
            return VIEW_TYPE_ITEM;
        }
        return super.getItemViewType(position);
    }

    public void setOnAddClickListener(OnAddClickListener addListener) {
        this.addListener = addListener;
    }

    public interface OnAddClickListener{
        void onAddClick();
    }
}
