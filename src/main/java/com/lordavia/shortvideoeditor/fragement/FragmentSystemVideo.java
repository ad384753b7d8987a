/*
 * Video version of the media list. The factory stores five flags; onCreate reads the big-icon and
 * compound-select flags, and initViews, which the base calls from onCreateView, uses them to pick
 * VideoBigIconAdapter or VideoAdapter. loadMedia queries videos through FileDeleter with the
 * keyword, limited to the app directory when the my-media bucket is set.
 */
package com.lordavia.shortvideoeditor.fragement;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.lordavia.common.StorageUtils;
import com.lordavia.minionscore.helper.FileDeleter;
import com.lordavia.minionscore.utils.entity.Video;
import com.lordavia.shortvideoeditor.adapters.VideoAdapter;
import com.lordavia.shortvideoeditor.adapters.VideoBigIconAdapter;

import java.util.List;

public class FragmentSystemVideo extends BaseFragmentSystemMedia<Video> {

    private static final String KEY_IS_BIG_ICON = "EXTRA_IS_BIG_ICON";

    private static final String KEY_IS_COMPOUND_SELECT_VIDEO = "EXTRA_IS_COMPOUND_SELECT_VIDEO";


    private boolean isBigIcon = false;

    private boolean isCompoundSelect = false;

    public static FragmentSystemVideo newInstance(boolean isSelect, boolean isFirstLoaded, boolean isMyVideo, boolean isBibIcon, boolean isCompoundSelect) {
        FragmentSystemVideo f = new FragmentSystemVideo();
        Bundle args = new Bundle();
        args.putBoolean(KEY_IS_SELECT, isSelect);
        args.putBoolean(KEY_IS_MY_MEDIA, isMyVideo);
        args.putBoolean(KEY_IS_FIRST_LOADED, isFirstLoaded);
        args.putBoolean(KEY_IS_BIG_ICON, isBibIcon);
        args.putBoolean(KEY_IS_COMPOUND_SELECT_VIDEO, isCompoundSelect);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here because onCreate runs before onCreateView, where initViews uses both flags.
        isBigIcon = getArguments().getBoolean(KEY_IS_BIG_ICON);
        isCompoundSelect = getArguments().getBoolean(KEY_IS_COMPOUND_SELECT_VIDEO);

    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        // In big-icon mode the compound-select flag is not used.
        if (isBigIcon) {
            adapter = new VideoBigIconAdapter(getActivity(), recyclerView);
        } else {
            // VideoAdapter gets isCompoundSelect as its select mode, so a tap in that mode returns
            // the video to the caller.
            adapter = new VideoAdapter(getActivity(), recyclerView, isCompoundSelect);
        }
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected List<Video> loadMedia(boolean isStartUp, String payload) {
        // Same bucket rule as the audio list: app directory when isStartUp is false, otherwise
        // null.
        String bucket = isStartUp ? null : StorageUtils.getAppDir();
        return FileDeleter.queryVideos(bucket, payload);
    }
}
