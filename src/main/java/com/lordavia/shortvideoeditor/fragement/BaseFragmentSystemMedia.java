/*
 * Runs a swipe-to-refresh list whose adapter is created by a subclass. Loads go through
 * LoadMediaTask with a bucket name and a keyword: at view creation when the first-loaded argument
 * is set, otherwise the first time the fragment is shown, and again on pull-to-refresh, on a
 * keyword change, or when the fragment is hidden while a keyword is active. The bucket name is set
 * only in the my-media case, and whether it is empty becomes the isStartUp flag given to
 * loadMedia. When a load finishes, the adapter gets the items, or the empty tip is shown.
 */
package com.lordavia.shortvideoeditor.fragement;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lordavia.R;
import com.lordavia.common.widget.WrapContentLinearLayoutManager;
import com.lordavia.core.component.BaseAdRecyclerViewAdapter;
import com.lordavia.lru.BackgroundTask;
import com.lordavia.minionscore.helper.Logger;

import java.util.List;

/**
 * 媒体列表基类
 *
 * 列表数据在后台任务中加载,具体的加载由子类重写 loadMedia 实现
 */
public class BaseFragmentSystemMedia<T> extends Fragment {
    protected BaseAdRecyclerViewAdapter<T> adapter;
    protected static final String KEY_IS_MY_MEDIA = "EXTRA_IS_MY_MEIDA";
    protected boolean isMyMedia = false;
    protected static final String KEY_IS_FIRST_LOADED = "EXTRA_IS_FIRST_LOADED";
    public static final String KEY_IS_SELECT = "EXTRA_IS_SELECT";
    /**
     * Whether a load has been started; comes from the arguments and is set on the first show.
     */
    private boolean isFirstLoaded = false;

    /**
     * Stays null unless isMyMedia; sent as the task's first parameter.
     */
    private String bucketName = null;
    /**
     * Starts empty so setKeyword can call equals on it; the initial loads pass null instead of
     * this value.
     */
    private String keyword = "";

    private SwipeRefreshLayout refreshLayout;
    protected RecyclerView recyclerView;
    private View emptyTipView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be present; both subclass factories set them.
        isMyMedia = getArguments().getBoolean(KEY_IS_MY_MEDIA);
        isFirstLoaded = getArguments().getBoolean(KEY_IS_FIRST_LOADED);
    }

    /**
     * 初始化视图
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_video_list, container, false);
        // initViews runs before any load so the views exist; subclasses override it to create the
        // adapter after calling super, and onPostExecute depends on that adapter.
        initViews(view);

        if (isMyMedia) {
            // With my-media set the bucket is the app's name, so isStartUp comes out false and the
            // subclasses restrict their queries to StorageUtils.getAppDir().
            bucketName = getResources().getString(R.string.app_name_common);
        }
        if (isFirstLoaded) {
            Logger.log("MY_AUDIO first Load");
            new LoadMediaTask().execute(new String[]{bucketName, null});
        }
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Without a preload, the first time the fragment becomes visible starts one load and marks
        // it done so later shows do not repeat it.
        if (!isFirstLoaded) {
            if (!hidden) {
                isFirstLoaded = true;
                new LoadMediaTask().execute(new String[]{bucketName, null});
            }
        }
        // Hiding during a search clears the keyword and reloads; for example, with keyword "cat",
        // hiding sets it to "" and reloads with "".
        if (hidden) {
            if (!TextUtils.isEmpty(keyword)) {
                keyword = "";
                new LoadMediaTask().execute(new String[]{bucketName, keyword});
            }
        }
    }

    /**
     * 初始化 recyclerview
     */
    protected void initViews(View view) {

        recyclerView = view.findViewById(R.id.videoList);
        emptyTipView = view.findViewById(R.id.empty_tip);
        refreshLayout = view.findViewById(R.id.swiperefreshlayout);
        LinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reloads with the current bucket and keyword.
                new LoadMediaTask().execute(new String[]{bucketName, keyword});
            }
        });
    }

    public void setKeyword(String key) {
        // Asking for the keyword already active starts no reload.
        if (keyword.equals(key))
            return;
        keyword = key;
        new LoadMediaTask().execute(new String[]{bucketName, key});
    }


    /**
     * 具体的加载列表数据
     */
    protected List<T> loadMedia(boolean isStartUp, String payload) {
        // onPostExecute calls size() on the result, so subclasses have to override this and return
        // a list, not null.
        return null;
    }


    /**
     * 后台加载媒体列表的任务
     */
    private class LoadMediaTask extends BackgroundTask<String, Integer, List<T>> {
        @Override
        protected List<T> doInBackground(String[] params) {
            String bucketName = params[0];
            String keyword = params[1];
            // isStartUp is true exactly when the bucket name is null or empty, which is the case
            // whenever isMyMedia is false.
            return loadMedia(TextUtils.isEmpty(bucketName), keyword);
        }

        @Override
        protected void onPostExecute(List<T> result) {
            // The result is dropped if the fragment has been detached or its views were never
            // created.
            if (isDetached()) {
                return;
            }
            if (refreshLayout == null || emptyTipView == null) {
                return;
            }
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            // A non-empty result shows the list and replaces the adapter's items; an empty one
            // hides the refresh layout, adds an empty text row and shows the tip, without calling
            // setItems.
            if (result.size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.VISIBLE);
                emptyTipView.setVisibility(View.GONE);
                adapter.setItems(result);
            } else {
                refreshLayout.setVisibility(View.GONE);
                adapter.addTextItem("");
                emptyTipView.setVisibility(View.VISIBLE);
            }
        }
    }

}
