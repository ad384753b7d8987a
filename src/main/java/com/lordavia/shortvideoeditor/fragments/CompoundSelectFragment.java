/*
 * Horizontal strip of video covers for joining clips, whose last item is the "add" placeholder.
 * Tapping the placeholder opens VideoSelectActivity in compound-select mode. Each picked video's
 * path is inserted just before the placeholder and passed to the host VideoEditActivity through
 * insertVideo. resetCovers returns the strip to the placeholder alone.
 */
package com.lordavia.shortvideoeditor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lordavia.R;
import com.lordavia.core.service.util.MediaPublisher;
import com.lordavia.shortvideoeditor.acts.VideoEditActivity;
import com.lordavia.shortvideoeditor.acts.VideoSelectActivity;
import com.lordavia.shortvideoeditor.adapter.CoverAdapter;
import com.lordavia.shortvideoeditor.widget.VideoEditorView;

import java.util.ArrayList;
import java.util.List;

public class CompoundSelectFragment extends Fragment {
    private static final int REQUEST_CODE = 1;
    private View rootView;
    private RecyclerView coverList;
    private CoverAdapter coverAdapter;
    private VideoEditorView editorView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Uses the same layout and recycle_cover list id as FilterFragment.
        rootView = inflater.inflate(R.layout.fragment_filter, container, false);
        initViews();
        return rootView;
    }

    public void setEditorView(VideoEditorView editorView) {
        this.editorView = editorView;
    }

    private void initViews() {
        coverList = rootView.findViewById(R.id.recycle_cover);
        coverAdapter = new CoverAdapter(getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.setSmoothScrollbarEnabled(false);
        coverList.setLayoutManager(layoutManager);
        coverList.setAdapter(coverAdapter);

        // The list starts with only the "add" placeholder; later entries are video file paths.
        List<String> covers = new ArrayList<>();
        covers.add("add"); //先添加一个
        coverAdapter.setItems(covers);
        coverAdapter.setOnAddClickListener(new CoverAdapter.OnAddClickListener() {
            @Override
            public void onAddClick() {
                openVideoSelect();
            }
        });
    }

    private void openVideoSelect() {
        Intent intent = new Intent(getActivity(), VideoSelectActivity.class);
        // Same string as COMPOUND_SELECT_KEY in VideoListFragment, which passes that flag to
        // VideoListAdapter.
        intent.putExtra("EXTRA_IS_COMPOUND_SELECT_VIDEO", true);
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE) {
            String path = MediaPublisher.getPathFromUri(getActivity(), data.getData(), MediaPublisher.MediaType.Video);
            // Inserting at count minus one keeps the placeholder last: with covers [a, add], the
            // count is 2, so b goes in at index 1, giving [a, b, add]. The host activity must be a
            // VideoEditActivity, or the cast on the next line throws ClassCastException.
            coverAdapter.insertItem(coverAdapter.getItemCount() -1, path);
            ((VideoEditActivity)getActivity()).insertVideo(path);
        }
    }

    /**
     * Only the cover list is rebuilt here; the editor is not called.
     */
    public void resetCovers() {
        List<String> covers = new ArrayList<>();
        covers.add("add"); //先添加一个
        coverAdapter.setItems(covers);
    }
}
