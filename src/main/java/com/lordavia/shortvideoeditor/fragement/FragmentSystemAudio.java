/*
 * Audio version of the media list. The factory stores four flags as arguments, and initViews
 * builds an AudioAdapter from two of them after the base views exist. loadMedia queries audio
 * files through FileDeleter with the keyword, limited to the app directory when the my-media
 * bucket is set.
 */
package com.lordavia.shortvideoeditor.fragement;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.lordavia.common.StorageUtils;
import com.lordavia.minionscore.helper.FileDeleter;
import com.lordavia.minionscore.utils.entity.Audio;
import com.lordavia.shortvideoeditor.adapters.AudioAdapter;

import java.util.List;

public class FragmentSystemAudio extends BaseFragmentSystemMedia<Audio> {
    public static final String KEY_IS_FROM_EDIT_AUDIO = "EXTRA_ISFROME_EDIT_AUDIO";

    /**
     * isMiudys is stored under KEY_IS_MY_MEDIA, so it is what switches the base fragment to the
     * app-directory query.
     */
    public static FragmentSystemAudio newInstance(boolean isSelect, boolean isFirstLoaded, boolean isMiudys, boolean isFromEditAudio) {
        FragmentSystemAudio f = new FragmentSystemAudio();
        Bundle args = new Bundle();
        args.putBoolean(FragmentSystemAudio.KEY_IS_SELECT, isSelect);
        args.putBoolean(FragmentSystemAudio.KEY_IS_FIRST_LOADED, isFirstLoaded);
        args.putBoolean(FragmentSystemAudio.KEY_IS_MY_MEDIA, isMiudys);
        args.putBoolean(FragmentSystemAudio.KEY_IS_FROM_EDIT_AUDIO, isFromEditAudio);
        f.setArguments(args);
        return f;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter instanceof AudioAdapter) {
            AudioAdapter adapter = (AudioAdapter) this.adapter;
            adapter.getAdLoader();

        }
    }


    @Override
    protected void initViews(View view) {
        super.initViews(view);
        // The select and from-edit-audio flags are read straight from the arguments, because the
        // base onCreate stores neither.
        adapter = new AudioAdapter(getActivity(), recyclerView, getArguments().getBoolean(KEY_IS_SELECT), getArguments().getBoolean(KEY_IS_FROM_EDIT_AUDIO));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected List<Audio> loadMedia(boolean isStartUp, String payload) {
        // isStartUp false, meaning a bucket name is set, gives the app directory; true gives a
        // null bucket. The keyword is passed on unchanged and may be null.
        String bucket = isStartUp ? null : StorageUtils.getAppDir();

        return FileDeleter.queryAudios(bucket, payload);
    }

}
