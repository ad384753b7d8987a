/*
 * Audio list screen built on BaseListFragment. newInstance packs the select, first-load, my-media
 * and from-edit flags into the arguments, and initViews builds an AudioListAdapter from them.
 * loadData merges two MediaLoader queries, and adapter playback is stopped whenever the fragment
 * pauses.
 */
package com.lordavia.shortvideoeditor.fragments;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.View;

import com.lordavia.common.service.AdSlotManager;
import com.lordavia.shortvideoeditor.adapter.AudioListAdapter;
import com.lordavia.shortvideoeditor.entiy.Audio;
import com.lordavia.shortvideoeditor.media2.MediaLoader;

import java.util.ArrayList;
import java.util.List;

public class AudioListFragment extends BaseListFragment<Audio> {


    /**
     * Also written by AudioEditFragment into its picker Intent. Here it becomes the adapter's
     * third constructor flag.
     */
    public static final String EXTRA_FROM_EDIT_AUDIO_KEY = "EXTRA_ISFROME_EDIT_AUDIO";

    public static AudioListFragment newInstance(boolean isSelect, boolean isFirstLoad, boolean isMyUpload,boolean isComposeInputAudio) {
        AudioListFragment audioListFragment = new AudioListFragment();
        Bundle args = new Bundle();

        args.putBoolean(SELECT_KEY, isSelect);
        args.putBoolean(FIRST_LOADED_KEY, isFirstLoad);
        args.putBoolean(MY_MEDIA_KEY, isMyUpload);
        args.putBoolean(EXTRA_FROM_EDIT_AUDIO_KEY, isComposeInputAudio);

        audioListFragment.setArguments(args);

        return audioListFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        adapter = new AudioListAdapter(getActivity(), getArguments().getBoolean(SELECT_KEY), getArguments().getBoolean(EXTRA_FROM_EDIT_AUDIO_KEY));

        // My-media lists use the small-picture ad slot; all other lists use the secondary one.
        adapter.setAdSlot(isMyMedia ? AdSlotManager.smallPicSlot : AdSlotManager.secondarySmallPicSlot);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onPause() {
        super.onPause();

        // adapter is typed as the base adapter, so it is cast only after this check.
        if (adapter instanceof AudioListAdapter) {
            ((AudioListAdapter) adapter).stopPlayback();
        }
    }

    @Override
    protected List<Audio> loadData(String categoryId, String keyword) {
        List<Audio> list = new ArrayList<Audio>();

        // Results of the query whose first argument is 1 come first, then those with 0. A null
        // from either query is skipped, so the merged list may be empty but is not null.
        List<Audio> localList = MediaLoader.loadAudios(1, false, categoryId, keyword);
        if (localList != null) {
            list.addAll(localList);
        }

        List<Audio> backList = MediaLoader.loadAudios(0, false, categoryId, keyword);
        if (backList != null) {
            list.addAll(backList);
        }

        return list;
    }
}
