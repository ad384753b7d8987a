/*
 * Video list screen built on BaseListFragment. newInstance stores five flags as arguments, and
 * onCreate reads the big-icon and compound-select ones. initViews picks VideoManageAdapter for big
 * icons and VideoListAdapter otherwise. loadData merges two MediaLoader queries.
 */
package com.lordavia.shortvideoeditor.fragments;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.View;

import com.lordavia.common.service.AdSlotManager;
import com.lordavia.shortvideoeditor.adapter.VideoListAdapter;
import com.lordavia.shortvideoeditor.adapter.VideoManageAdapter;
import com.lordavia.shortvideoeditor.entiy.Video;
import com.lordavia.shortvideoeditor.media2.MediaLoader;

import java.util.ArrayList;
import java.util.List;

public class VideoListFragment extends BaseListFragment<Video> {

    private static final String BIG_ICON_KEY = "EXTRA_IS_BIG_ICON";
    /**
     * Same string that CompoundSelectFragment puts in its picker Intent.
     */
    private static final String COMPOUND_SELECT_KEY = "EXTRA_IS_COMPOUND_SELECT_VIDEO";

    private boolean bigIcon = false;
    private boolean compoundSelect = false;

    public static VideoListFragment newInstance(boolean isSelect, boolean isFirstLoad, boolean isMyUpload, boolean bigIcon, boolean isCompoundSelect) {
        VideoListFragment videoListFragment = new VideoListFragment();
        Bundle args = new Bundle();

        args.putBoolean(SELECT_KEY, isSelect);
        args.putBoolean(MY_MEDIA_KEY, isMyUpload);
        args.putBoolean(FIRST_LOADED_KEY, isFirstLoad);
        args.putBoolean(BIG_ICON_KEY, bigIcon);
        args.putBoolean(COMPOUND_SELECT_KEY, isCompoundSelect);

        videoListFragment.setArguments(args);

        return videoListFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bigIcon = getArguments().getBoolean(BIG_ICON_KEY);
        compoundSelect = getArguments().getBoolean(COMPOUND_SELECT_KEY);
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        // An ad slot is set only for the list adapter, never for the manage adapter.
        if (bigIcon) {
            adapter = new VideoManageAdapter(getActivity());
        } else {
            adapter = new VideoListAdapter(getActivity(), compoundSelect);
            adapter.setAdSlot(isMyMedia ? AdSlotManager.smallPicSlot : AdSlotManager.secondarySmallPicSlot);

        }
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected List<Video> loadData(String categoryId, String keyword) {
        List<Video> list = new ArrayList<Video>();
        // Results of the query with 0 come before those with 1, the reverse of the audio list.
        // Nulls are skipped, so the merged list may be empty but is not null.
        List<Video> rawList = MediaLoader.loadVideos(0, categoryId, keyword);
        if (rawList != null) {
            list.addAll(rawList);
        }

        List<Video> customList = MediaLoader.loadVideos(1, categoryId, keyword);
        if (customList != null) {
            list.addAll(customList);
        }

        return list;
    }
}
