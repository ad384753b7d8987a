/*
 * Singleton that forwards interstitial preloading and the readiness query to the Default
 * platform's AdPreloadService, without the opt-out checks the other managers apply.
 * PageSwitchAdManager.onPageSwitch uses isReady to choose between showInterstitial and displayAd.
 */
package com.lordavia.common.service;

import com.lordavia.common.MyApp;
import com.lordavia.core.service.AdPreloadService;
import com.lordavia.core.service.type.AdPlatform;

public class InterstitialAdManager implements AdPreloadService {
    private static InterstitialAdManager instance;

    private AdPreloadService delegate;

    /**
     * Looked up once, on the first getInstance. A null delegate makes preload a no-op and isReady
     * false.
     */
    private InterstitialAdManager() {
        delegate = MyApp.getAppService().getAdPreloadService(AdPlatform.Default);
    }

    public static final synchronized InterstitialAdManager getInstance() {
        if (instance == null) {
            instance = new InterstitialAdManager();
        }
        return instance;
    }

    /**
     * Load ads before show.
     */
    @Override
    public void preload(boolean isInternational) {
        if (delegate != null) {
            delegate.preload(isInternational);
        }
    }

    /**
     * @return whether the delegate holds a loaded ad; <code>false</code> without a delegate
     */
    @Override
    public boolean isReady() {
        if (delegate != null) {
            return delegate.isReady();
        }
        return false;
    }
}
