/*
 * An interstitial service driven through an activity. The default methods map the generic calls
 * onto the abstract members. prepare and load both call initAd. display waits through
 * showAdWhenReady, while showInterstitial calls showAd at once.
 */
package com.lordavia.core.service;

import android.app.Activity;

/**
 * An interstitial that loads and shows in an activity. The page-switch calls go to the service's
 * own members.
 */
public interface ActivityInterstitialAdService extends InterstitialAdService {
    void showAd(Activity activity);

    void showAdWhenReady(Activity activity);

    void initAd(Activity activity);

    boolean isAdReady(Activity activity);

    void setListener(Activity activity, InterstitialAd.Listener listener);

    void destroyAd(Activity activity);

    default void prepare(Activity activity) {
        initAd(activity);
    }

    default void load(Activity activity) {
        initAd(activity);
    }

    default void loadWithListener(Activity activity, AdListener listener) {
        // The listener is set before initAd, and before showAdWhenReady below, so it already
        // receives the first load-state change.
        setListener(activity, listener);
        initAd(activity);
    }

    default void display(Activity activity) {
        showAdWhenReady(activity);
    }

    default void showInterstitial(Activity activity) {
        showAd(activity);
    }

    default void showWithListener(Activity activity, AdListener listener) {
        setListener(activity, listener);
        showAdWhenReady(activity);
    }
}
