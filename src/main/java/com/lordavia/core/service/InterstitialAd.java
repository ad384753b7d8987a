/*
 * Callbacks of an interstitial: load-state changes with a ready flag, closing and clicks.
 */
package com.lordavia.core.service;

public interface InterstitialAd {
    interface Listener {
        void onLoadStateChanged(boolean ready);

        void onAdClosed();

        void onAdClicked();
    }
}
