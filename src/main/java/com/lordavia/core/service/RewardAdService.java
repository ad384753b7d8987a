/*
 * Rewarded ads: load with or without an AdLoadConfig, show with or without an activity, then
 * destroy. The Listener reports each outcome separately.
 */
package com.lordavia.core.service;

import android.app.Activity;

import com.lordavia.core.service.model.AdLoadConfig;

public interface RewardAdService {
    interface Listener {
        void onAdLoaded();

        void onAdFailed(String reason);

        void onShowFailed(String reason);

        void onAdClicked();

        void onRewarded();
    }

    void loadAd(Listener listener);

    void loadAd(Listener listener, AdLoadConfig loadConfig);

    void showAd();

    void showAd(Activity activity);

    void destroyAd();
}
