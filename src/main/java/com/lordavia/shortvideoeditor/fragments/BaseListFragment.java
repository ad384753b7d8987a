/*
 * Generic base for list screens: it shows the items from loadData in a vertical RecyclerView, with
 * pull-to-refresh and an empty-state view. Subclasses override initViews, calling super first and
 * then setting adapter, and override loadData, which LoadListTask runs in doInBackground.
 * onPostExecute then hands the result to the adapter or shows the empty tip. Loading starts in
 * onCreateView only when the first-load flag is set; otherwise it starts the first time
 * onHiddenChanged reports the fragment shown. categoryName and keyword are the query state passed
 * to every load.
 */
package com.lordavia.shortvideoeditor.fragments;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lordavia.R;
import com.lordavia.common.adapter.BaseRecyclerAdapter;
import com.lordavia.common.widget.WrapContentLinearLayoutManager;
import com.lordavia.core.service.Logger;
import com.lordavia.lru.LruAsyncTask;

import java.util.List;

public class BaseListFragment<T> extends Fragment {
    public static final String SELECT_KEY = "EXTRA_IS_SELECT";
    protected static final String MY_MEDIA_KEY = "EXTRA_IS_MY_MEIDA";
    protected static final String FIRST_LOADED_KEY = "EXTRA_IS_FIRST_LOADED";
    protected boolean isMyMedia = false;
    protected RecyclerView recyclerView;
    protected BaseRecyclerAdapter<T> adapter;
    private SwipeRefreshLayout refreshLayout;
    private View emptyTipView;
    private boolean isFirstLoaded = false;
    private String categoryName = null;
    private String keyword = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present; both subclass newInstance factories set these keys.
        isMyMedia = getArguments().getBoolean(MY_MEDIA_KEY);
        isFirstLoaded = getArguments().getBoolean(FIRST_LOADED_KEY);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_video_list, container, false);

        initViews(view);

        if (isMyMedia) {
            // For the user's own media the category is the app-name string. Otherwise it stays
            // null for every load.
            categoryName = getResources().getString(R.string.app_name_common);
        }

        // When this flag is true the load happens now, and onHiddenChanged will not start another
        // first load.
        if (isFirstLoaded){
            Logger.debug("MY_AUDIO first Load");
            new LoadListTask().execute(categoryName, null);
        }

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The first time a fragment created with the flag off is shown, it runs its initial load,
        // once.
        if (!isFirstLoaded && !hidden) {
            isFirstLoaded = true;
            new LoadListTask().execute(categoryName, null);
        }

        // Hiding while a search is active clears the keyword and reloads the unfiltered list, so
        // the full list is there when the fragment is shown again.
        if (hidden && !TextUtils.isEmpty(keyword)) {
            keyword = "";
            new LoadListTask().execute(categoryName, keyword);
        }
    }


    protected void initViews(View view) {
        recyclerView = view.findViewById(R.id.videoList);
        emptyTipView = view.findViewById(R.id.empty_tip);
        refreshLayout = view.findViewById(R.id.swiperefreshlayout);
        final WrapContentLinearLayoutManager mLinearLayoutManager = new WrapContentLinearLayoutManager(getContext());
        mLinearLayoutManager.setOrientation(OrientationHelper.VERTICAL);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        // The refresh uses whatever categoryName and keyword hold when the user pulls, not their
        // values at setup.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new LoadListTask().execute(categoryName, keyword);
            }
        });

    }

    public void search(String keyword) {
        // Searching for the current keyword again skips the reload.
        if (this.keyword.equals(keyword)) {
            return;
        }

        this.keyword = keyword;
        new LoadListTask().execute(categoryName, keyword);
    }

    /**
     * Called from LoadListTask.doInBackground with the category and keyword; the base version
     * returns null.
     */
    protected List<T> loadData(String categoryId, String keyword) {
        return null;
    }

    private class LoadListTask extends LruAsyncTask<String, Integer, List<T>> {

        @Override
        protected List<T> doInBackground(String... params) {
            // Parameters come in the order execute was given them: category first, then keyword,
            // which may be null.
            String categoryName = params[0];
            String keyword = params[1];

            List<T> list = loadData(categoryName, keyword);

            return list;
        }

        @Override
        protected void onPostExecute(List<T> videos) {
            // A result that arrives after the fragment is detached, or before the views exist, is
            // dropped.
            if(isDetached()){
                return;
            }
            if (refreshLayout == null || emptyTipView == null) {
                return;
            }
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }

            // A non-empty list replaces the adapter data. An empty one hides the list, clears the
            // ad slot and shows the empty tip, and does not call setData.
            if (videos.size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.VISIBLE);
                emptyTipView.setVisibility(View.GONE);
                adapter.setData(videos);
            } else {
                refreshLayout.setVisibility(View.GONE);
                adapter.setAdSlot(null);
                emptyTipView.setVisibility(View.VISIBLE);
            }

        }
    }
}
