/*
 * Stand-in for the Tencent interstitial ad service (not rebuilt): a load is ready at once, and
 * showing it only tells the listener; no ad is fetched or drawn.
 */
package com.lordavia.ad.service.tencent;

import com.lordavia.core.service.SimpleInterstitialAdService;

public class TencentAdService implements SimpleInterstitialAdService {
    private boolean ready;
    private AdListener listener;

    public TencentAdService(String appId, String posId) {
    }

    @Override
    public void preload(boolean isInternational) {
        load();
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void load() {
        ready = true;
        if (listener != null) listener.onLoadStateChanged(true);
    }

    @Override
    public void loadWithListener(AdListener listener) {
        this.listener = listener;
        load();
    }

    @Override
    public void display() {
        if (ready) showInterstitial();
    }

    @Override
    public void showInterstitial() {
        ready = false;
        if (listener != null) listener.onAdClosed();
    }

    @Override
    public void showWithListener(AdListener listener) {
        this.listener = listener;
        display();
    }
}
