/*
 * Keeps the app-wide flags that AdBaseActivity reads and writes to decide when to show an
 * interstitial ad or the rating dialog. ForegroundTracker counts started activities: a rise from
 * zero sets inForeground and clears topActivityStopped, and a fall back to zero sets
 * topActivityStopped. Activities then call requestPopup, delayPopup, clearForeground and
 * resetPopupState from their onStart and onStop, so the flags are shared state that the lifecycle
 * callbacks change on the main thread. Loaded ad config reaches AdManager through onConfigLoaded.
 */
package com.lordavia.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.AdsConfigHelper;
import com.lordavia.ad.strategy.AdsConfig;

/**
 * AdBaseApplication
 * <p>
 * 记录应用的前后台状态以及广告、评价弹窗的状态
 */
public class AdBaseApplication extends MultiDexApplication implements AdsConfigHelper.AdsConfigListener {

    private static final String TAG = "AdBaseApplication";

    /**
     * True from a zero-to-one rise in started activities until clearForeground runs, so it marks
     * the first start after launch or after a return from the background.
     */
    private boolean inForeground;
    private boolean configLoaded;
    /**
     * Set when the last started activity stops, and cleared when one starts again or by
     * resetPopupState.
     */
    private boolean topActivityStopped;
    /**
     * Set by delayPopup and cleared only by resetPopupState.
     */
    private boolean rateDelayed;
    private boolean skipPopup;
    /**
     * Set by requestPopup on every AdBaseActivity start; a scheduled PopupTask shows the rate
     * dialog only if this is still true when it runs.
     */
    private boolean pendingPopup;
    private ForegroundTracker activityCallbacks;


    public AdBaseApplication() {
        inForeground = false;

        configLoaded = false;

        skipPopup = false;
        topActivityStopped = false;
        pendingPopup = false;
        rateDelayed = false;
    }

    public void onActivityChanged(final Activity activity) {

    }

    private void markForeground() {
        inForeground = true;
    }

    public void setConfigLoaded(boolean loaded) {
        configLoaded = loaded;
    }

    public void clearTopActivityStopped() {
        topActivityStopped = false;
    }

    public boolean hasPendingPopup() {
        return pendingPopup;
    }

    public boolean isRateDelayed() {
        return rateDelayed;
    }

    public boolean isInForeground() {
        return inForeground;
    }

    public boolean isTopActivityStopped() {
        return topActivityStopped;
    }

    public boolean isSkipPopup() {
        return skipPopup;
    }

    public boolean isConfigLoaded() {
        return configLoaded;
    }

    /**
     * Clears the four popup flags but leaves inForeground and configLoaded alone; in
     * AdBaseActivity.onStart it also drops the pendingPopup set moments earlier in that same call.
     */
    public void resetPopupState() {

        Log.d(TAG, "ad base application reset- skip for some activity");

        pendingPopup = false;
        topActivityStopped = false;
        rateDelayed = false;

        skipPopup = false;
    }

    public void clearForeground() {

        inForeground = false;
    }

    public void requestPopup() {

        pendingPopup = true;
    }

    /**
     * The next AdBaseActivity.onStart sees rateDelayed and schedules a PopupTask.
     */
    public void delayPopup() {

        pendingPopup = false;
        rateDelayed = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //广告回调时跳过应用内弹窗
        AdManager.getInstance().setAdReadyListener(new AdManager.AdReadyListener() {
            @Override
            public void onAdReady() {
                skipPopup = true;
            }
        });
        // Registered in onCreate, so the count starts at zero before any activity starts and the
        // first start counts as entering the foreground.
        activityCallbacks = new ForegroundTracker();
        registerActivityLifecycleCallbacks(activityCallbacks);
    }

    @Override
    public void onTerminate() {
        if (null != activityCallbacks) {
            unregisterActivityLifecycleCallbacks(activityCallbacks);
        }
        super.onTerminate();
    }

    public void markTopActivityStopped() {
        topActivityStopped = true;
    }

    public void setSkipPopup(boolean skip) {
        skipPopup = skip;
    }

    /**
     * 配置加载完成
     *
     * @param config,配置
     */
    @Override
    public void onConfigLoaded(AdsConfig config, boolean remote) {

        Log.d(TAG, "onConfigurationLoaded,remote:" + remote);

        // Both local and remote configs reach AdManager; only a non-remote load is also announced
        // with the broadcast below.
        AdManager.getInstance().setAdsConfig(config);
        if (!remote) {
            Intent broadcastIntent =
                    new Intent("com.lordavia.ad.action.configuration.load");
            broadcastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public void requestConfig() {
        AdsConfigHelper.loadConfig(this);
    }

    /**
     * ForegroundTracker - 自动监控当前应用程序显示状态，主要是前后台状态
     */
    private class ForegroundTracker implements ActivityLifecycleCallbacks {
        /**
         * Activities between onStart and onStop. Going from activity A to B, B's onStart runs
         * before A's onStop, so the count goes 1, 2, 1 and reaches zero only when the whole app
         * leaves the screen.
         */
        private int activeCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(final Activity activity) {
            // Activity.onStart dispatches this callback, so both flags are already updated when
            // the activity's own onStart code runs.
            if (activeCount == 0) {
                markForeground();
                clearTopActivityStopped();
            }
            ++activeCount;
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            --activeCount;
            // AdBaseActivity.onStop reads this flag right after super.onStop to decide whether to
            // start its resume timer.
            if (activeCount == 0) {
                markTopActivityStopped();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }


}
