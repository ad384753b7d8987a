/*
 * Horizontal list of filter presets. A tap takes the preset at that position in the
 * FilterPresets.getPresets() array and sets its type on the VideoEditorView. setEditorView must be
 * called before the first tap, since applyFilter uses the editor directly.
 */
package com.lordavia.shortvideoeditor.fragments;

import android.app.Fragment;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lordavia.R;
import com.lordavia.core.service.Logger;
import com.lordavia.shortvideoeditor.adapter.FilterAdapter;
import com.lordavia.shortvideoeditor.filter.FilterPresets;
import com.lordavia.shortvideoeditor.widget.VideoEditorView;

public class FilterFragment extends Fragment {
    private View rootView;
    private RecyclerView filterList;
    private FilterAdapter filterAdapter;
    private VideoEditorView editorView;
    /**
     * Read once when the fragment is created. Adapter positions are used as indexes into this
     * array, so the adapter must list the presets in the same order.
     */
    FilterPresets.FilterPreset[] filters = FilterPresets.getPresets();
    /**
     * Type of the preset applied last; starts at NORMAL.
     */
    private jp.co.cyberagent.android.gpuimage.b.a_2.a_3 currentFilter = jp.co.cyberagent.android.gpuimage.b.a_2.a_3.NORMAL;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_filter, container, false);
        initViews();
        return rootView;
    }

    public void setEditorView(VideoEditorView editorView) {
        this.editorView = editorView;
    }

    private void initViews() {
        filterList = rootView.findViewById(R.id.recycle_cover);
        filterAdapter = new FilterAdapter(getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.setSmoothScrollbarEnabled(false);
        filterList.setLayoutManager(layoutManager);
        filterList.setAdapter(filterAdapter);
        // The auto flag is ignored, and every click applies the preset at that position.
        filterAdapter.setOnFilterClickListener(new FilterAdapter.OnFilterClickListener() {
            @Override
            public void onFilterClick(int position,boolean auto) {
                applyFilter(position);
            }
        });
    }

    private void applyFilter(int position) {
        // A position outside the array throws ArrayIndexOutOfBoundsException.
        FilterPresets.FilterPreset filterPreset = filters[position];
        Logger.info("switchFilterTo: type : " + filterPreset.type.toString());
        currentFilter = filterPreset.type;
        editorView.setFilter(currentFilter);
    }

}
