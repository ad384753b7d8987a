/*
 * Interstitial front that counts page switches in SharedPreferences and shows an ad once every
 * pageSwitchInterval switches. The Default-platform delegate comes in two shapes:
 * ActivityInterstitialAdService methods take the Activity, while any other delegate is cast to
 * SimpleInterstitialAdService and called without one. Only displayAd and showInterstitial check
 * the purchase and no-ad-period flags; prepareAd, loadAd and the listener variants forward without
 * checks. Because the counter is persisted, the interval carries across activities and app
 * restarts.
 */
package com.lordavia.common.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.lordavia.common.MyApp;
import com.lordavia.common.act.BaseActivity;
import com.lordavia.core.service.ActivityInterstitialAdService;
import com.lordavia.core.service.InterstitialAdService;
import com.lordavia.core.service.SimpleInterstitialAdService;
import com.lordavia.core.service.type.AdPlatform;

/**
 * An ad shown in page switch.
 */

public class PageSwitchAdManager implements InterstitialAdService {
    /**
     * Public and mutable. A negative value turns page-switch ads off entirely. Because the counter
     * starts at 1, any value of 1 or less shows an ad on every switch.
     */
    public static int pageSwitchInterval = 12;
    private static PageSwitchAdManager instance;
    private InterstitialAdService delegate;

    private PageSwitchAdManager() {
        delegate = MyApp.getAppService().getInterstitialAdService(AdPlatform.Default);
    }

    public static final synchronized PageSwitchAdManager getInstance() {
        if (instance == null) {
            instance = new PageSwitchAdManager();
        }
        return instance;
    }

    /**
     * Field initializers run before the constructor body whatever their position in the source.
     * MyApp.getAppContext must therefore be usable by the time of the first getInstance.
     */
    private SharedPreferences prefs = MyApp.getAppContext().getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);

    /**
     * Prepares the ad for the given activity.
     *
     * @param activity
     */
    public void prepareAd(Activity activity) {
        // No null check is needed here, since instanceof is false for null.
        if (delegate instanceof ActivityInterstitialAdService) {
            ((ActivityInterstitialAdService) delegate).prepare(activity);
        }
    }

    /**
     * Shows through the delegate's display call. onPageSwitch uses it when InterstitialAdManager
     * reports no ready ad.
     */
    private void displayAd(Activity activity) {
        boolean isRemovedAd = prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false);
        if (isRemovedAd) {
            return;
        }
        long noDuration = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
        if (noDuration != -1 && (System.currentTimeMillis() < noDuration)) {
            // in no ad duration
            return;
        }

        if (delegate != null) {
            if (delegate instanceof ActivityInterstitialAdService) {
                ((ActivityInterstitialAdService) delegate).display(activity);
            } else {
                ((SimpleInterstitialAdService) delegate).display();
            }
        }
    }

    /**
     * Interstitial ad with full screen type.
     *
     * @param activity the activity to show the ad in
     */
    public void showInterstitial(Activity activity) {
        boolean isRemovedAd = prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false);
        if (isRemovedAd) {
            return;
        }
        long noDuration = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
        if (noDuration != -1 && (System.currentTimeMillis() < noDuration)) {
            // in no ad duration
            return;
        }

        if (delegate != null) {
            if (delegate instanceof ActivityInterstitialAdService) {
                // A null activity silently skips the Activity-based delegate; the simple delegate
                // needs no activity.
                if (activity != null) {
                    ((ActivityInterstitialAdService) delegate).showInterstitial(activity);
                }
            } else {
                ((SimpleInterstitialAdService) delegate).showInterstitial();
            }
        }
    }

    /**
     * Starts a load without checking the opt-out flags.
     */
    public boolean loadAd(Activity activity){
        if (delegate != null) {
            if (delegate instanceof ActivityInterstitialAdService) {
                ((ActivityInterstitialAdService) delegate).load(activity);
            } else {
                ((SimpleInterstitialAdService) delegate).load();
            }

        }
        return false;
    }



    /**
     * Interstitial ad with full screen type.
     *
     * @param listener for callbacks
     */
    public void showAdWithListener(Activity activity, final InterstitialAdService.AdListener listener) {

        // Unlike showInterstitial, this path checks neither the purchase flag nor the no-ad
        // period.
        if (delegate != null) {
            if (delegate instanceof ActivityInterstitialAdService) {
                ((ActivityInterstitialAdService) delegate).showWithListener(activity, listener);
            } else {
                ((SimpleInterstitialAdService) delegate).showWithListener(listener);
            }
        }
    }


    public void loadAdWithListener(Activity activity, final InterstitialAdService.AdListener listener){
        if (delegate != null) {
            if (delegate instanceof ActivityInterstitialAdService) {
                ((ActivityInterstitialAdService) delegate).loadWithListener(activity, listener);
            } else {
                ((SimpleInterstitialAdService) delegate).loadWithListener(listener);
            }

        }

    }


    /**
     * Called in page switch; shows an ad every {@link #pageSwitchInterval} switches.
     *
     * @param activity is about to leave
     */
    public void onPageSwitch(BaseActivity activity) {
        // Returns before reading the counter, so the count does not advance in this case.
        if (MyApp.isNotGoogle()) {
            return;
        }
        if (pageSwitchInterval < 0) {
            return;
        }
        // The counter defaults to 1. With an interval of 12, stored values 1 through 11 are
        // incremented with no ad; a stored 12 shows an ad and resets the counter to 1. So an ad
        // appears on every 12th switch.
        int showPageSwitchAd = prefs.getInt("KEY_SHOW_PAGE_SWITCH_AD", 1);

        SharedPreferences.Editor editor = prefs.edit();
        if (showPageSwitchAd >= pageSwitchInterval) {
            // Readiness comes from InterstitialAdManager's preload service, not from this class's
            // delegate.
            if (InterstitialAdManager.getInstance().isReady()) {
                showInterstitial(activity);
            } else {
                displayAd(activity);
            }
            // The reset happens even when the checks inside showInterstitial or displayAd block
            // the ad, so the cycle keeps running for users who opted out.
            editor.putInt("KEY_SHOW_PAGE_SWITCH_AD", 1);
        } else {
            editor.putInt("KEY_SHOW_PAGE_SWITCH_AD", showPageSwitchAd + 1);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next call already sees the new count.
        editor.apply();
    }


}
