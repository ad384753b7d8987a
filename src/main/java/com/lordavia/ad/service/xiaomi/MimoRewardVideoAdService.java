/*
 * Drives a single Mimo rewarded-video worker. loadAd creates the worker and its listener on first
 * use, or recycles the existing worker on later calls, and then loads. The listener callbacks
 * update ready, loading and loadTime, and forward load, failure, click and reward events to
 * whichever listener was passed most recently. A loaded video is reused for an hour without
 * another SDK request, and showAd plays it once and clears ready, so the next loadAd fetches a new
 * one.
 */
package com.lordavia.ad.service.xiaomi;

import android.app.Activity;
import android.content.Context;

import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IRewardVideoAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoRewardVideoListener;
import com.lordavia.core.service.Logger;
import com.lordavia.core.service.RewardAdService;
import com.lordavia.core.service.model.AdLoadConfig;
import com.xiaomi.ad.common.pojo.AdType;

/**
 * MI 激励广告
 */
public class MimoRewardVideoAdService implements RewardAdService {
    private IRewardVideoAdWorker rewardWorker;
    private RewardAdService.Listener listener;
    private boolean ready = false;
    private boolean loading = false;
    /**
     * Wall-clock milliseconds of the last successful load; it stays at -1 until the first load,
     * which fails the loadTime > 0 check in loadAd.
     */
    private long loadTime = -1L;
    private String placementId;
    private int adSize = 0;
    private Context context;

    public MimoRewardVideoAdService(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    @Override
    public void loadAd(Listener listener) {
        // Delegates with a default config that holds a 3000 ms timeout.
        loadAd(listener,new AdLoadConfig.Builder().setTimeout(3000L).build());
    }

    @Override
    public void loadAd(final Listener listener, AdLoadConfig loadConfig) {
        // The listener is replaced before the loading check, so a second call during a load
        // receives the result of the first load.
        this.listener = listener;
        if (loading) {
            return;
        }
        loading = true;

        // Example: with loadTime 1,000,000 and a call at 4,599,999 ms, the difference is
        // 3,599,999, under 3,600,000, so onAdLoaded fires at once; at 4,600,000 ms a new load
        // starts.
        if (ready && loadTime > 0 && (System.currentTimeMillis() - loadTime) < 60 * 60 * 1000) {//已准备好视频资源播放 且影片缓存日期未到期
            listener.onAdLoaded();
            loading = false;
            return;
        }
        try {
            if (rewardWorker == null) {
                // Created once, with no Activity. The anonymous listener reads the listener field
                // at callback time, so events reach the latest caller.
                rewardWorker = AdWorkerFactory.getRewardVideoAdWorker(context, placementId, AdType.AD_REWARDED_VIDEO);
                rewardWorker.setListener(new MimoRewardVideoListener() {

                    @Override
                    public void onVideoStart() {
                        Logger.debug("mi onVideoStart");
                    }

                    @Override
                    public void onVideoPause() {
                        Logger.debug("mi onVideoPause");
                    }

                    @Override
                    public void onVideoComplete() {
                        Logger.debug("mi onVideoPause");
                        if (MimoRewardVideoAdService.this.listener != null) {
                            // The reward is granted when the video completes; onStimulateSuccess
                            // only logs.
                            MimoRewardVideoAdService.this.listener.onRewarded();
                        }
                    }


                    @Override
                    public void onAdPresent() {
                        Logger.debug("mi onVideoPause");
                    }

                    @Override
                    public void onAdClick() {
                        Logger.debug("mi onAdClick");
                        if (MimoRewardVideoAdService.this.listener != null) {
                            MimoRewardVideoAdService.this.listener.onAdClicked();
                        }
                    }

                    @Override
                    public void onAdDismissed() {
                        Logger.debug("mi onVideoPause");
                    }

                    @Override
                    public void onAdFailed(String reason) {
                        Logger.error("mi onAdFailed : " + reason);
                        // Only loading is cleared, so the next loadAd can try again; ready keeps
                        // its old value.
                        loading = false;
                        if (MimoRewardVideoAdService.this.listener != null) {
                            MimoRewardVideoAdService.this.listener.onAdFailed(reason);
                        }
                    }

                    @Override
                    public void onAdLoaded(int size) {
                        Logger.debug("mi onAdLoaded size: " + size);
                        adSize = size;
                        loading = false;
                        ready = true;
                        // Starts the one-hour reuse window checked in loadAd.
                        loadTime = System.currentTimeMillis();
                        if (MimoRewardVideoAdService.this.listener != null) {
                            MimoRewardVideoAdService.this.listener.onAdLoaded();
                        }
                    }

                    @Override
                    public void onStimulateSuccess() {
                        Logger.debug("mi onStimulateSuccess");
                    }
                });
            } else {
                // Later calls recycle the previous ad before requesting a new one, including one
                // that is still ready but past the hour.
                rewardWorker.recycle();
            }
            rewardWorker.load();
        } catch (Exception ex) {
            // Creation or load errors reach the listener as onAdFailed with the exception message,
            // which may be null.
            Logger.error("mi onAdFailed : ", ex);
            loading = false;
            if (MimoRewardVideoAdService.this.listener != null) {
                MimoRewardVideoAdService.this.listener.onAdFailed(ex.getMessage());
            }
        }
    }

    @Override
    public void showAd() {
        // Without a ready ad this does nothing and fires no callback.
        if (ready) {
            try {
                rewardWorker.show();
            } catch (Exception ex) {
                Logger.error("mi showAd error : ", ex);
                if (MimoRewardVideoAdService.this.listener != null) {
                    MimoRewardVideoAdService.this.listener.onShowFailed(ex.getMessage());
                }
            }
            // Cleared even when show threw, so a failed show still needs a new load.
            ready = false;
        }
    }

    @Override
    public void showAd(Activity activity) {
        showAd();
    }

    @Override
    public void destroyAd() {
        try {
            // Throws inside the try when no load ever created the worker; the exception is caught
            // and logged.
            rewardWorker.recycle();
        } catch (Exception ex) {
            Logger.debug("mi destroyAd error : ", ex);
        }
    }
}
