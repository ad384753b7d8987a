/*
 * Singleton banner front that forwards getBannerAdView to the Default platform's banner service
 * after two opt-out checks. It returns null when either check blocks the request or no delegate
 * exists.
 */
package com.lordavia.common.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.lordavia.common.MyApp;
import com.lordavia.core.service.AdFormat;
import com.lordavia.core.service.ILordaViaBannerAdView;
import com.lordavia.core.service.type.AdPlatform;

/**
 * Banner ad getter class
 */

public class BannerAdManager implements AdFormat {
    private static BannerAdManager instance;
    private AdFormat delegate;

    private BannerAdManager() {
        delegate = MyApp.getAppService().getBannerAdService(AdPlatform.Default);
    }

    public static final synchronized BannerAdManager getInstance() {
        if (instance == null) {
            instance = new BannerAdManager();
        }
        return instance;
    }

    @Override
    public ILordaViaBannerAdView getBannerAdView(Context activity, BannerSize bannerSize, String bannerSlotKey) {
        // Uses the caller's Context instead of the app context. Private preferences of the same
        // name resolve to the same file from any Context of the app.
        SharedPreferences prefs = activity.getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
        boolean isRemovedAd = prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false);
        if (isRemovedAd) {
            // ad disabled
            return null;
        }
        // Unlike AdSlotManager, there is no exempt slot here: every bannerSlotKey is blocked
        // during the no-ad period.
        long noDuration = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
        if (noDuration != -1 && (System.currentTimeMillis() < noDuration)) {
            // in no ad duration
            return null;
        }
        if (delegate != null) {
            return delegate.getBannerAdView(activity, bannerSize, bannerSlotKey);
        }
        return null;
    }
}
