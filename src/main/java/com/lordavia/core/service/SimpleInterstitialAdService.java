/*
 * An interstitial that needs no activity; preload and readiness come from AdPreloadService.
 */
package com.lordavia.core.service;

/**
 * An interstitial that needs no activity and loads ahead of use.
 */
public interface SimpleInterstitialAdService extends InterstitialAdService, AdPreloadService {
    void load();

    void loadWithListener(AdListener listener);

    void display();

    void showInterstitial();

    void showWithListener(AdListener listener);
}
