/*
 * Lists AudioSegment tracks with name, formatted duration and buttons for mute, delete, edit and
 * cut/adjust, forwarding each action to a TrackListener. Mute is toggled on the segment itself
 * before the listener is told. Delete tells the listener first and then removes the row. Segments
 * of type TYPE_VIDEO_ADUIO have their delete button hidden, and both a row tap and the edit button
 * call onEdit.
 */
package com.lordavia.shortvideoeditor.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavia.R;
import com.lordavia.common.adapter.BaseRecyclerAdapter;
import com.lordavia.core.service.util.TimeFormatter;
import com.lordavia.shortvideoeditor.audio2.AudioSegment;

public class TrackAdapter extends BaseRecyclerAdapter<AudioSegment> {
    /**
     * View type for any position with a non-null segment; others fall back to the base class's
     * view types.
     */
    private static final int VIEW_TYPE_TRACK = 2;
    private TrackListener listener;

    /**
     * The click handlers call the listener without a null check, so it must be set before any
     * button is tapped.
     */
    public TrackAdapter(Context context,TrackListener listener) {
        super(context,false);
        this.listener=listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType==VIEW_TYPE_TRACK){
            return new TrackHolder(inflater.inflate(R.layout.item_audiotracker, parent, false));
        }
        return super.onCreateViewHolder(parent, viewType);
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(holder.getItemViewType()==VIEW_TYPE_TRACK){
            AudioSegment item = getItem(position);


            final TrackHolder trackHolder=(TrackHolder)holder;
            trackHolder.nameView.setText(item.getTitle());
            trackHolder.durationView.setText(TimeFormatter.formatDuration(item.getDuration()));
            if(item.isMuted()){
                trackHolder.volumeButton.setImageResource(R.drawable.ic_volume_off);
            }else{
                trackHolder.volumeButton.setImageResource(R.drawable.ic_volume_up);
            }
            if(item.getType()== AudioSegment.SegmentType.TYPE_VIDEO_ADUIO){
                // INVISIBLE rather than GONE keeps the button's space, so these rows keep the same
                // layout as the rest while their segment cannot be deleted here.
                trackHolder.deleteButton.setVisibility(View.INVISIBLE);
            }else{
                trackHolder.deleteButton.setVisibility(View.VISIBLE);
            }
            trackHolder.volumeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the holder's current position, since rows above may have been removed
                    // since binding.
                    int position = trackHolder.getAdapterPosition();
                    // Flips the segment's own muted flag, redraws the row so the icon changes,
                    // then passes the updated segment to the listener.
                    getItem(position).setMuted(!getItem(position).isMuted());
                    notifyItemChanged(position);
                    listener.onVolumeChanged(getItem(position));
                }
            });
            trackHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener gets the segment before removeItem, because afterwards the same
                    // index may hold a different segment.
                    listener.onRemove(getItem(trackHolder.getAdapterPosition()));
                    removeItem(trackHolder.getAdapterPosition());
                }
            });
            trackHolder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onEdit(getItem(trackHolder.getAdapterPosition()));
                }
            });
            trackHolder.cutAdjustButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onCutAdjust(getItem(trackHolder.getAdapterPosition()));
                }
            });
            trackHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap anywhere on the row does the same thing as the edit button.
                    listener.onEdit(getItem(trackHolder.getAdapterPosition()));
                }
            });
        }
        // The base class's binding still runs after this one for every holder.
        super.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        if(getItem(position)!=null){
            return VIEW_TYPE_TRACK;
        }
        return super.getItemViewType(position);
    }


    private static class TrackHolder extends RecyclerView.ViewHolder {
        TextView nameView, durationView;
        ImageView volumeButton,cutAdjustButton,deleteButton;
        View itemView;

        ImageView editButton;

        TrackHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.trackName);
            durationView = itemView.findViewById(R.id.duration);
            editButton = itemView.findViewById(R.id.edit);
            volumeButton = itemView.findViewById(R.id.volume);
            deleteButton = itemView.findViewById(R.id.del);
            cutAdjustButton = itemView.findViewById(R.id.cutAndAdjust);
            this.itemView = itemView;
        }

    }
    /**
     * Replaces the listener given to the constructor.
     */
    public void setListener(TrackListener listener) {
        this.listener = listener;
    }

    public interface TrackListener {
        void onRemove(AudioSegment audioSegment);
        void onEdit(AudioSegment audioSegment);
        void onVolumeChanged(AudioSegment audioSegment);
        void onCutAdjust(AudioSegment audioSegment);
    }

}
