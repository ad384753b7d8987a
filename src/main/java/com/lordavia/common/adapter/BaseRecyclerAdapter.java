/*
 * Feeds a RecyclerView from one list that mixes rows of type T with ad rows (AdItem) and tip rows
 * (TextItem). setItems replaces the rows and, when shouldLoadAds holds, asks AdSlotManager for one
 * native ad per full page. The AdCallback it registers places those ads through insertAdGroup.
 * addTextItem appends a tip and may put one ad at the top. Because ads and tips share the list,
 * positions and getItemCount count them too.
 */
package com.lordavia.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.lordavia.R;
import com.lordavia.common.service.AdSlotManager;
import com.lordavia.core.service.NativeAdService;
import com.lordavia.core.service.model.AdSlot;

import java.util.ArrayList;
import java.util.List;

/**
 * 支持广告的列表数据类
 */
public class BaseRecyclerAdapter<T> extends RecyclerView.Adapter {
    /**
     * Subclasses give their own rows other types (2 and up); every row that is not a TextItem or
     * one of theirs uses VIEW_TYPE_AD.
     */
    protected static final int VIEW_TYPE_TIP = 0;
    /**
     * Equals 1, so the two base view types are 0 and 1 and subclass types begin at 2.
     */
    protected static final int VIEW_TYPE_AD = VIEW_TYPE_TIP + 1;

    private Context context;
    /**
     * Number of rows between two ads.
     */
    protected int pageSize = 12;
    /**
     * The ads come from the Mimo SDK, so they are asked for only in Mi mode.
     */
    protected boolean miMode = false;
    /**
     * The native ad slot the ad rows come from; null shows no ads.
     */
    protected AdSlot adSlot;
    /**
     * Mixes rows of type T with AdItem and TextItem rows, so positions also count ads and tips.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * Fixed at construction, true by default, and one of the three conditions of shouldLoadAds.
     */
    private boolean adsEnabled = true;
    /**
     * Counts inserted AdItems. Removing rows does not lower it.
     */
    private int adCount = 0;
    /**
     * The callback of the latest setItems' ad load. It places the first ads it hears of; the ads
     * of older loads, and repeated deliveries, are dropped.
     */
    private AdCallback pageAdsCallback;
    /**
     * Built once from the constructor's context and used for both the tip and the ad layouts.
     */
    protected final LayoutInflater inflater;

    public void addTextItemRes(@StringRes int resId) {
        addTextItem(getContext().getResources().getString(resId));
    }

    public Context getContext() {
        return context;
    }

    private class AdViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;

        AdViewHolder(View v) {
            super(v);
            // The layout from getAdLayout needs a LinearLayout with id root; otherwise container
            // is null and binding an ad throws a NullPointerException.
            container = v.findViewById(R.id.root);

        }
    }

    public static class AdItem {
        private int index;
        private View adView;

        /**
         * index is the ad's place in its batch (0 for the top ad, i for the i-th page ad), not its
         * list position.
         */
        public AdItem(int index, View adView) {
            this.index = index;
            this.adView = adView;
        }

        public int getIndex() {
            return index;
        }

        public View getAdView() {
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
            // The layout from getNoDataLayoutId needs a TextView with id tvTip.
            tipView = v.findViewById(R.id.tvTip);
        }
    }

    public BaseRecyclerAdapter(Context context, boolean adsEnabled) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.adsEnabled = adsEnabled;
    }

    public BaseRecyclerAdapter(Context context) {
        this(context, true);
    }

    /**
     * Returns null for positions out of range and for AdItem and TextItem rows.
     */
    public T getItem(int position) {
        if (position < 0 || position >= items.size()) return null;
        Object item = items.get(position);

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
        Object realItem = items.get(position);
        if (realItem instanceof TextItem) {
            return VIEW_TYPE_TIP;
        }
        return VIEW_TYPE_AD;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The holder's own view type is read, so binding always matches the holder that
        // onCreateViewHolder made.
        int viewType = holder.getItemViewType();

        if (viewType == VIEW_TYPE_AD) {
            AdViewHolder adViewHolder = (AdViewHolder) holder;
            AdItem adItem = (AdItem) items.get(position);
            // A recycled holder may still hold an earlier row's ad, so the container is emptied
            // first.
            adViewHolder.container.removeAllViews();
            View adView = adItem.getAdView();

            // An AdItem without a view leaves the row as an empty container.
            if (adView != null) {
                // A recycled row may have shown this ad before.
                if (adView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                adViewHolder.container.addView(adView);
            }

        } else if (viewType == VIEW_TYPE_TIP) {
            TipViewHolder tipViewHolder = (TipViewHolder) holder;
            TextItem textItem = (TextItem) items.get(position);
            tipViewHolder.tipView.setText(textItem.getText());
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every view type other than VIEW_TYPE_TIP gets the ad layout and an AdViewHolder,
        // including subclass types unless the subclass overrides this method.
        if (viewType == VIEW_TYPE_TIP) {
            View noDataView = inflater.inflate(getNoDataLayoutId(), parent, false);
            return new TipViewHolder(noDataView);
        }


        View adView = inflater.inflate(getAdLayout(), parent, false);
        return new AdViewHolder(adView);
    }

    protected int getAdLayout(){
        return R.layout.express_ad_view_item;
    }

    protected int getNoDataLayoutId(){
        return R.layout.no_data_view_item;
    }

    public void setAdSlot(AdSlot adSlot) {
        this.adSlot = adSlot;
    }

    /**
     * Called by subclasses when one of their rows is tapped.
     */
    public void onItemClick(T item) {
    }

    public void removeItem(int position) {

        // Out-of-range positions are ignored. Removing a row moves every later row and ad up by
        // one.
        if (position < 0 || position >= items.size()) return;
        items.remove(position);
        notifyItemRemoved(position);
    }

    public void insertItem(int index, T item) {
        // The index must be between 0 and getItemCount(), or ArrayList throws
        // IndexOutOfBoundsException.
        items.add(index, item);
        notifyItemInserted(index);
    }

    private boolean shouldLoadAds() {
        // Ads are requested only when all three hold: adsEnabled, miMode and a non-null adSlot.
        return adsEnabled && miMode && adSlot != null;
    }

    /**
     * Appends the tip row at once. When ads are on, one ad is requested and placed at position 0
     * once loaded.
     */
    public void addTextItem(String text) {
        TextItem textItem = new TextItem();
        textItem.setText(text);
        if (shouldLoadAds()) {
            // A view handed back at once is put at position 0 now. Otherwise the atFirst callback
            // inserts it later through onAdViewLoaded. That callback is not pageAdsCallback, so
            // setItems does not cancel it.
            View adView = AdSlotManager.getInstance().getAdView(adSlot, new AdCallback(true));
            if (adView != null) {
                insertAdGroup(true, adView);
            }
        }
        // The tip goes after any top ad, so an empty list becomes [ad, tip].
        items.add(textItem);
        notifyDataSetChanged();
    }

    public int getAdCount() {
        return adCount;
    }

    private class AdCallback implements NativeAdService.AdViewCallback {
        /**
         * true places one ad at position 0; false spreads the views after each page.
         */
        private final boolean atFirst;

        AdCallback(boolean atFirst) {
            this.atFirst = atFirst;
        }

        @Override
        public boolean onAdViewLoaded(View view) {
            // Unlike onAdViewsLoaded, this path is not tied to pageAdsCallback and inserts
            // whatever view it gets.
            insertAdGroup(atFirst, view);
            return true;
        }

        @Override
        public void onAdFailed() {

        }

        @Override
        public void onAdViewsLoaded(View... views) {
            // Only the latest setItems callback passes this identity check. Clearing the field at
            // once turns any second delivery into a no-op.
            if (this == pageAdsCallback) {
                pageAdsCallback = null;
                insertAdGroup(atFirst, views);
            }
        }
    }

    /*
     * 插入广告: the first at the top, or one after each page of pageSize rows
     */
    private void insertAdGroup(boolean atFirst, View... adViews) {
        // At least one view is needed. The top ad takes adViews[0] and ignores the rest.
        if (atFirst) {
            items.add(0, new AdItem(0, adViews[0]));
            adCount += 1;
        } else {
            // Each ad goes after a page of pageSize rows, and the +1 skips the ad just inserted.
            // With pageSize 12, 30 rows and two views, the ads land at 12 and 25 and the list
            // grows to 32. The loop then stops because the views have run out; it would also stop
            // once the next place passes the end.
            int lastInsertPos = pageSize;
            for (int i = 0; i < adViews.length && lastInsertPos <= items.size(); i++) {
                items.add(lastInsertPos, new AdItem(i, adViews[i]));
                adCount += 1;
                lastInsertPos = lastInsertPos + pageSize + 1;
            }
        }
        notifyDataSetChanged();
    }

    public void setData(List<T> newItems) {
        setItems(newItems);
    }

    /**
     * Replaces all rows. With ads, one ad per page of pageSize rows is requested and placed behind
     * each page when the ads arrive, unless the rows were replaced again meanwhile.
     */
    public void setItems(List<T> newItems) {
        // Cleared first, so a load still pending from an earlier call fails the check in
        // onAdViewsLoaded and cannot put its ads among the new rows.
        pageAdsCallback = null;
        // This also drops the tip and ad rows, while adCount keeps its old value.
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();

        //计算出项目存在的页数
        int pageCount = items.size() / pageSize;
        // Integer division: 25 rows with pageSize 12 ask for 2 ads, while 11 rows ask for none and
        // no load starts.
        if (shouldLoadAds() && pageCount > 0) {
            pageAdsCallback = new AdCallback(false);
            // The field is set before the request, so even an immediate delivery passes the
            // identity check.
            AdSlotManager.getInstance().loadAdView(adSlot, pageAdsCallback, pageCount);
        }
    }


}
