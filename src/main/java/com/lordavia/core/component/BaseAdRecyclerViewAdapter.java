package com.lordavia.core.component;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.AdSource;
import com.lordavia.ad.AdSourceFactory;
import com.lordavia.ad.express.AdView;
import com.lordavia.core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 支持广告的列表数据类
 */
public class BaseAdRecyclerViewAdapter<T> extends RecyclerView.Adapter {
    /**
     * Only two view types exist, and every row that is not a TextItem uses VIEW_TYPE_AD.
     */
    protected static final int VIEW_TYPE_TIP = 0;
    protected static final int VIEW_TYPE_AD = VIEW_TYPE_TIP + 1;

    private ItemFilter itemFilter;
    private ItemConsumer itemConsumer;
    private Context context;
    private final ViewGroup container;
    /**
     * Maximum number of rows moved from pendingItems into items per page, and the spacing between
     * grouped ads.
     */
    protected int pageSize = 12;
    /**
     * Mixes rows of type T with AdItem and TextItem rows, so positions also count ads and tips.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * Rows not yet shown. While this list is non-empty, new items queue here to keep their order
     * behind unshown pages.
     */
    private List<Object> pendingItems = new ArrayList<>();
    /**
     * Size of pendingItems when setItems ran. It is not lowered as pages are moved out.
     */
    private int pendingCount = 0;
    private boolean adsEnabled = true;
    /**
     * Counts inserted AdItems. Removing rows does not lower it.
     */
    private int adCount = 0;
    protected final LayoutInflater inflater;

    public void addTextItemRes(@StringRes int resId) {
        addTextItem(getContext().getResources().getString(resId));
    }

    public Context getContext() {
        return context;
    }

    public ItemFilter getItemFilter() {
        return itemFilter;
    }


    public interface ItemConsumer<T> {
        void accept(T item);
    }

    public interface ItemFilter<T> {
        boolean test(T item);
    }

    private class AdViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;

        AdViewHolder(View v) {
            super(v);
            container = (LinearLayout) v.findViewById(R.id.root);

        }
    }

    public static class AdItem {
        private int index;
        private AdView adView;

        public AdItem(int index, AdView adView) {
            this.index = index;
            this.adView = adView;
        }

        public int getIndex() {
            return index;
        }

        public AdView getAdView() {
            return adView;
        }

    }

    public static class TextItem {
        private String text;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    private class TipViewHolder extends RecyclerView.ViewHolder {
        TextView tipView;

        TipViewHolder(View v) {
            super(v);
            tipView = (TextView) v.findViewById(R.id.tvTip);
        }
    }

    BaseAdRecyclerViewAdapter(Context context, ViewGroup container, boolean adsEnabled) {
        this.context = context;
        this.container = container;
        inflater = LayoutInflater.from(context);
        this.adsEnabled = adsEnabled;
    }

    protected BaseAdRecyclerViewAdapter(Context context, ViewGroup container) {
        this.context = context;
        this.container = container;
        inflater = LayoutInflater.from(context);

        adsEnabled = shouldUseAds();
    }

    private AdSource getAdLoader() {
        String mediaSource = AdManager.getInstance().getMediaSource("item_list");
        return AdSourceFactory.create(mediaSource);
    }

    /**
     * Replaces an equal item in place. An item in neither list gives index -1, and the remove on
     * pendingItems then throws IndexOutOfBoundsException.
     */
    public void updateItem(T item) {

        int index = items.indexOf(item);
        if (index != -1) {
            items.remove(index);
            items.add(index, item);
            notifyItemChanged(index, "null");
        } else {
            index = pendingItems.indexOf(item);
            pendingItems.remove(index);
            pendingItems.add(index, item);
        }

    }

    /**
     * Returns null for positions out of range and for View, AdItem and TextItem rows.
     */
    public T getItem(int position) {
        if (position < 0 || position >= items.size()) return null;
        Object item = items.get(position);

        if (item instanceof View) {
            return null;
        }
        if (item instanceof AdItem) {
            return null;
        }
        if (item instanceof TextItem) {
            return null;
        }

        return (T) item;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Only TextItem rows map to VIEW_TYPE_TIP; every other row reports VIEW_TYPE_AD.
        T item = getItem(position);
        Object realItem = items.get(position);
        if (item == null) {
            if (realItem instanceof TextItem) {
                return VIEW_TYPE_TIP;
            } else if (realItem instanceof AdItem) {

            }
            return VIEW_TYPE_AD;
        }
        return VIEW_TYPE_AD;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        int viewType = holder.getItemViewType();

        if (viewType == VIEW_TYPE_AD) {
            AdViewHolder adViewHolder = (AdViewHolder) holder;
            AdItem adItem = (AdItem) items.get(position);
            adViewHolder.container.removeAllViews();
            AdView adContainer = adItem.getAdView();

            if (adContainer != null) {
                adContainer.bindView(adViewHolder.container, adItem.getIndex());
            }

        } else if (viewType == VIEW_TYPE_TIP) {
            TipViewHolder tipViewHolder = (TipViewHolder) holder;
            TextItem textItem = (TextItem) items.get(position);
            tipViewHolder.tipView.setText(textItem.getText());
        }

        // Lazy paging: binding the last row pulls the next page. With 30 items and pageSize 12,
        // setItems shows 12 rows, the next last-row bind adds 12, and the one after adds 6.
        if (adsEnabled && pendingCount > pageSize && position == items.size() - 1) {
            insertAds(position + 1);
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_TIP) {
            View noDataView = inflater.inflate(getNoDataLayoutId(), parent, false);
            return new TipViewHolder(noDataView);
        }


        View adView = inflater.inflate(getAdLayoutId(), parent, false);
        return new AdViewHolder(adView);
    }

    protected int getAdLayoutId(){
        return R.layout.express_ad_view_item;
    }

    protected int getNoDataLayoutId(){
        return R.layout.no_data_view_item;
    }

    public void setItemAt(int index, T item) {
        items.set(index, item);
        notifyItemChanged(index, "null");
    }

    protected boolean passesFilter(T item) {
        return itemFilter.test(item);
    }


    protected void dispatchItem(T item) {
        itemConsumer.accept(item);
    }


    protected boolean shouldUseAds() {
        return true;
    }

    public void removeItemAt(int position) {

        if (position < 0 || position >= items.size()) return;
        items.remove(position);
        notifyItemRemoved(position);
    }

    private void insertAds(final int position) {
        // After setItems queued rows, stops once they are all moved.
        if (pendingCount > 0 && pendingItems.size() == 0) {
            return;
        }
        // Position 0 means the first page of setItems, which is announced with a full refresh
        // instead of a range insert.
        final boolean hasPosition = (position != 0);
        // Later pages ask for one ad, inserted at the page boundary whenever it loads.
        if (position > 0) {

            AdView mAdView = getAdLoader().createAdView(container);
            if (mAdView != null) {
                mAdView.setAdViewListener(new AdView.AdViewListener() {
                    @Override
                    public void onAdLoaded(AdView adView, int pageIndex) {
                        if (pageIndex > 0) {
                            insertAd(position, adView);
                        }
                    }

                    @Override
                    public void onError(int errorCode) {

                    }

                    @Override
                    public void onLoadFailed(int pageIndex, String errorMessage) {

                    }
                });
                mAdView.loadAds(container, 1);
            }
        }

        int count = 0;
        // Moves exactly pageSize rows. Otherwise it drains the whole pending list.
        if (pendingItems.size() > pageSize) {
            for (int i = 0; i < pageSize; i++) {

                items.add(pendingItems.remove(0));
                count++;
            }
        } else {
            count += pendingItems.size();
            items.addAll(pendingItems);
            pendingItems.clear();
        }

        // The no-argument Handler binds to the calling thread's Looper. Posting defers the notify
        // until after the current bind pass, when RecyclerView does not accept change
        // notifications.
        Handler h = new Handler();
        final int itemCount = count;
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hasPosition) {
                    notifyItemRangeInserted(position, itemCount);
                } else {
                    notifyDataSetChanged();

                }


            }
        }, 3);


    }

    /**
     * Appends the tip row at once. When ads are on, one ad is requested and placed at position 0
     * once loaded.
     */
    public void addTextItem(String text) {
        TextItem textItem = new TextItem();
        textItem.setText(text);
        if (adsEnabled) {
            AdView mAdView = getAdLoader().createAdView(container);
            if (mAdView != null) {
                mAdView.setAdViewListener(new AdView.AdViewListener() {
                    @Override
                    public void onAdLoaded(AdView adView, int pageIndex) {
                        if (pageIndex > 0) {
                            insertAdGroup(true, pageIndex, adView);
                        }
                    }

                    @Override
                    public void onError(int errorCode) {

                    }

                    @Override
                    public void onLoadFailed(int pageIndex, String errorMessage) {

                    }
                });
                mAdView.loadAds(container, 1);
            }
        }
        items.add(textItem);
        notifyDataSetChanged();
    }

    public void setItemConsumer(ItemConsumer<T> itemConsumer) {
        this.itemConsumer = itemConsumer;
    }

    public void setItemFilter(ItemFilter<T> itemFilter) {
        this.itemFilter = itemFilter;
    }

    /**
     * Indexes past the shown rows go into pendingItems at the offset. With 12 shown, 18 pending
     * and index 15, the item lands at pending index 3.
     */
    public void addItemAt(int index, T item) {
        if (index < items.size() || pendingItems.size() == 0) {
            items.add(index, item);
            notifyDataSetChanged();
        } else {
            pendingItems.add(index - items.size(), item);
        }
    }

    /**
     * Queues behind unshown pages while any remain, so shown order matches insertion order.
     */
    public void addItem(T item) {
        if (pendingItems.size() == 0) {
            items.add(item);
            notifyItemInserted(items.size() - 1);
        } else {
            pendingItems.add(item);
        }
    }

    public int getAdCount() {
        return adCount;
    }


    /*
     * 插入广告
     */
    private void insertAdGroup(boolean atFirst, int pageIndex, AdView adView) {
        if (atFirst) {
            items.add(0, new AdItem(0, adView));
            adCount += 1;
        } else {
            int lastInsertPos = 1;
            for (int i = 0; i < pageIndex; i++) {
                items.add(lastInsertPos, new AdItem(i, adView));
                lastInsertPos = lastInsertPos + pageSize + 1;
            }
            adCount += pageIndex;
        }
        notifyDataSetChanged();
    }

    /**
     * On an empty list the ad is appended rather than placed at index.
     */
    private void insertAd(int index, AdView adView) {
        if (items.size() > 0) {
            items.add(index, new AdItem(0, adView));
            adCount += 1;
        } else {
            items.add(new AdItem(0, adView));
            adCount += 1;
        }

        notifyItemInserted(index);
    }


    /**
     * Replaces all rows. A null list leaves the adapter empty apart from any ads loaded later.
     */
    public void setItems(List<T> newItems) {
        if (items.size() > 0) {
            items.clear();
            notifyDataSetChanged();
        }

        int pageCount = 1;
        if (adsEnabled) {
            final AdView mAdView = getAdLoader().createAdView(container);
            // A created ad view can still report itself disabled, which counts as having no ad.
            boolean havingAd = (mAdView != null && !mAdView.isDisabled());
            if (havingAd) {
                pendingItems.clear();
                if (newItems != null) {
                    pendingItems.addAll(newItems);
                }
                pendingCount = pendingItems.size();
                // In this branch pageCount stays 1, and later pages request their own ads in
                // insertAds.
                insertAds(0);
            } else {
                if (newItems != null) {
                    items.addAll(newItems);
                }

                //计算出项目存在的页数
                pageCount = (int) Math.ceil((double) items.size() / pageSize);
            }
            notifyDataSetChanged();
            if (mAdView != null) {
                mAdView.setAdViewListener(new AdView.AdViewListener() {
                    @Override
                    public void onAdLoaded(AdView adView, int pageIndex) {
                        if (pageIndex > 0) {
                            insertAdGroup(false, pageIndex, adView);
                        }
                    }

                    @Override
                    public void onError(int errorCode) {

                    }

                    @Override
                    public void onLoadFailed(int pageIndex, String errorMessage) {

                    }
                });
                // The ad groups arrive through insertAdGroup(false, ...) once loading finishes.
                mAdView.loadAds(container, pageCount);
            }
        } else {
            if (newItems != null) {
                items.addAll(newItems);
            }

            notifyDataSetChanged();
        }

    }


}
