package com.lordavia.shortvideoeditor.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lordavia.R;
import com.lordavia.shortvideoeditor.acts.VideoEditActivity;
import com.lordavia.shortvideoeditor.adapter.CompoundVideoAdapter;
import com.lordavia.shortvideoeditor.widget.VideoEditorView;

import java.util.Arrays;

/**
 * A grid of stickers; a tap shows the sticker over the video.
 */
public class PasterPanel extends Fragment {
    private static final Integer[] STICKERS = {R.drawable.sticker_star, R.drawable.sticker_heart, R.drawable.sticker_leaf};
    private VideoEditorView editorView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        RecyclerView grid = (RecyclerView) inflater.inflate(R.layout.fragment_filter, container, false);
        grid.setLayoutManager(new GridLayoutManager(getActivity(), STICKERS.length));
        CompoundVideoAdapter adapter = new CompoundVideoAdapter(getActivity()) {
            @Override
            public void onItemClick(Integer resId) {
                ((VideoEditActivity) getActivity()).setPasterImage(resId);
            }
        };
        adapter.setItems(Arrays.asList(STICKERS));
        grid.setAdapter(adapter);
        return grid;
    }

    public void setEditorView(VideoEditorView editorView) {
        this.editorView = editorView;
    }
}
