/*
 * Holds the state of one native ad request while it is loaded and shown. The placement and count
 * are fixed and form the identity, so a request can key a map. The listener, cached view, load
 * time and loading flag change as the load proceeds. setCachedView stamps the current time on a
 * new view, and displayAd keeps a view with a load time given by the caller.
 */
package com.lordavia.core.service.model;

import android.view.View;

import com.lordavia.core.service.NativeAdService;

import java.util.Objects;

/**
 * One native ad request: its placement, the listener waiting for it and the view it loaded. Two
 * requests for the same placement and count are equal.
 */
public class MvAdRequest {
    private final String placementId;
    private final boolean multiple;
    private NativeAdService.Listener listener;
    private View cachedView;
    /**
     * -1 means no view is cached; setCachedView(null) puts this value back.
     */
    private long loadTime = -1L;
    private boolean loading;

    public MvAdRequest(String placementId, boolean multiple) {
        this.placementId = placementId;
        this.multiple = multiple;
    }

    public String getPlacementId() {
        return placementId;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public NativeAdService.Listener getListener() {
        return listener;
    }

    public void setListener(NativeAdService.Listener listener) {
        this.listener = listener;
    }

    public View getCachedView() {
        return cachedView;
    }

    /**
     * A new view starts its load time.
     */
    public void setCachedView(View cachedView) {
        this.cachedView = cachedView;
        // The timestamp is taken in milliseconds when the view is stored, so a cache can later
        // judge how old the view is.
        loadTime = cachedView == null ? -1L : System.currentTimeMillis();
    }

    public long getLoadTime() {
        return loadTime;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * No listener took the view: the request keeps it, with its load time, for the next ask.
     */
    public void displayAd(View view, long loadTime) {
        cachedView = view;
        this.loadTime = loadTime;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof lets subclasses match too: an AdSlot with key "k" equals new MvAdRequest("k",
        // false), since only placement and count are compared. The listener, view and load state
        // are ignored.
        if (!(o instanceof MvAdRequest)) return false;
        MvAdRequest other = (MvAdRequest) o;
        return multiple == other.multiple && Objects.equals(placementId, other.placementId);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal requests hash alike.
        return Objects.hash(placementId, multiple);
    }
}
