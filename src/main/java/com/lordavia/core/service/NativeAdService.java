/*
 * Native ads. Concrete services override the request methods, whose defaults do nothing or answer
 * null, so a service that overrides none never loads an ad or calls back. The slot methods
 * translate into those request calls. AdViewCallback forwards onAdLoaded to onAdViewLoaded and
 * onAdsLoaded to onAdViewsLoaded.
 */
package com.lordavia.core.service;

import android.view.View;

import com.lordavia.core.service.model.AdSlot;
import com.lordavia.core.service.model.MvAdRequest;

/**
 * Native ads. A service loads requests (preloadAd, getAdView, getMultiAdView); the app speaks of
 * slots (registerSlot, getAdView with a callback), and a slot is the request it loads.
 */
public interface NativeAdService {
    interface Listener {
        void onAdFailed();

        boolean onAdLoaded(View view);

        void onAdsLoaded(View[] views);
    }

    interface AdViewCallback extends Listener {
        boolean onAdViewLoaded(View view);

        void onAdViewsLoaded(View... views);

        @Override
        default boolean onAdLoaded(View view) {
            return onAdViewLoaded(view);
        }

        @Override
        default void onAdsLoaded(View[] views) {
            onAdViewsLoaded(views);
        }
    }

    default void preloadAd(MvAdRequest request) {
    }

    default View getAdView(MvAdRequest request, Listener listener) {
        return null;
    }

    default void getMultiAdView(MvAdRequest request, Listener listener, int size) {
    }

    default void removeListener(MvAdRequest request) {
    }

    default void registerSlot(AdSlot adSlot) {
        // Only slots marked for preload start loading here, while loadSlot loads every slot.
        if (adSlot.isPreload()) {
            preloadAd(adSlot);
        }
    }

    default void loadSlot(AdSlot adSlot) {
        preloadAd(adSlot);
    }

    default View getAdView(AdSlot adSlot, AdViewCallback callback) {
        // The cast picks the request overload. Without it, this call would resolve to itself,
        // because AdViewCallback is also a Listener.
        return getAdView((MvAdRequest) adSlot, callback);
    }

    default void loadAdView(AdSlot adSlot, AdViewCallback callback, int count) {
        // Batches load through the slot's separate multiple request, count views at once.
        getMultiAdView(adSlot.getMultipleRequest(), callback, count);
    }
}
