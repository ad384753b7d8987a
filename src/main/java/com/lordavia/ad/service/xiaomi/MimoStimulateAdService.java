/*
 * Loads Mimo stimulate-download ads and shows them in a RewardAdDialog. loadAd follows the
 * rewarded-video pattern: a single lazily created worker, a loading guard, one-hour reuse of a
 * loaded result, and callbacks that forward to the latest listener. showAd(Activity) takes up to
 * two ad views from the worker, places them in a new dialog and recycles the worker. The reward
 * arrives later through onStimulateSuccess, which also dismisses the dialog. The no-argument
 * showAd always throws.
 */
package com.lordavia.ad.service.xiaomi;

import android.app.Activity;
import android.content.Context;
import androidx.annotation.StyleRes;
import android.view.View;

import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.lordavia.ad.service.xiaomi.view.RewardAdDialog;
import com.lordavia.core.service.Logger;
import com.lordavia.core.service.RewardAdService;
import com.lordavia.core.service.model.AdLoadConfig;
import com.xiaomi.ad.common.pojo.AdType;

import java.util.ArrayList;
import java.util.List;

/**
 * MI 激励广告
 */
public class MimoStimulateAdService implements RewardAdService {
    /**
     * Package-visible. It is replaced on every showAd(Activity) and read by onStimulateSuccess to
     * close the dialog once the reward is granted.
     */
    RewardAdDialog adDialog;
    private IAdWorker adWorker;
    private RewardAdService.Listener listener;
    private boolean loaded = false;
    private boolean loading = false;
    private long loadTime = -1L;
    private String placementId;
    /**
     * Ad count from the last onAdLoaded; showAd uses it to take at most two views, at indexes 0
     * and 1.
     */
    private int adSize = 0;
    private Context context;
    @StyleRes
    private int themeResId;

    public MimoStimulateAdService(Context context, String placementId, @StyleRes int themeResId) {
        this.context = context;
        this.placementId = placementId;
        this.themeResId = themeResId;
    }

    @Override
    public void loadAd(Listener listener) {
        loadAd(listener,new AdLoadConfig.Builder().setTimeout(3000L).build());
    }

    @Override
    public void loadAd(final Listener listener, AdLoadConfig loadConfig) {
        this.listener = listener;
        if (loading) {
            return;
        }
        loading = true;
        // A result loaded less than 3,600,000 ms ago is reported at once without a new request.
        if (loaded && loadTime > 0 && (System.currentTimeMillis() - loadTime) < 60 * 60 * 1000) {
            listener.onAdLoaded();
            loading = false;
            return;
        }
        try {
            if (adWorker == null) {
                // Created with no container view, because the views are taken out later with
                // updateAdView and placed in the dialog.
                adWorker = AdWorkerFactory.getAdWorker(context, null, new MimoAdListener() {
                    @Override
                    public void onAdPresent() {
                        Logger.debug("mi onAdPresent");
                    }

                    @Override
                    public void onAdClick() {
                        Logger.debug("mi onAdClick");
                        if (MimoStimulateAdService.this.listener != null) {
                            MimoStimulateAdService.this.listener.onAdClicked();
                        }
                    }

                    @Override
                    public void onStimulateSuccess() {
                        Logger.debug("mi onStimulateSuccess");
                        if (MimoStimulateAdService.this.listener != null) {
                            MimoStimulateAdService.this.listener.onRewarded();
                        }
                        // Only a dialog that is still showing is dismissed; the listener hears
                        // onRewarded before the dismissal.
                        if (adDialog != null && adDialog.isShowing()) {
                            adDialog.dismiss();
                        }
                    }

                    @Override
                    public void onAdDismissed() {
                        Logger.debug("mi onAdDismissed");
                    }

                    @Override
                    public void onAdFailed(String reason) {
                        Logger.error("mi onAdFailed : " + reason);
                        // Only loading is cleared; loaded and loadTime keep their previous values.
                        loading = false;
                        if (MimoStimulateAdService.this.listener != null) {
                            MimoStimulateAdService.this.listener.onAdFailed(reason);
                        }
                    }

                    @Override
                    public void onAdLoaded(int size) {
                        Logger.debug("mi onAdLoaded size: " + size);
                        adSize = size;
                        loading = false;
                        loaded = true;
                        loadTime = System.currentTimeMillis();
                        if (MimoStimulateAdService.this.listener != null) {
                            MimoStimulateAdService.this.listener.onAdLoaded();
                        }
                    }
                }, AdType.AD_STIMULATE_DOWNLOAD);
            } else {
                adWorker.recycle();
            }
            // Unlike the rewarded-video worker, this worker receives the placement id on each load
            // rather than at creation.
            adWorker.load(placementId);
        } catch (Exception ex) {
            Logger.error("mi onAdFailed : ", ex);
            loading = false;
            if (MimoStimulateAdService.this.listener != null) {
                MimoStimulateAdService.this.listener.onAdFailed(ex.getMessage());
            }
        }
    }

    @Override
    public void showAd() {
        // The dialog is built from an Activity, so this overload throws RuntimeException on every
        // call.
        throw new RuntimeException("unSuprot method:showAd() , please use showAd(Activity activity)");
    }

    @Override
    public void showAd(Activity activity) {
        if (loaded) {
            List<View> list = new ArrayList<View>();
            try {
                // Example: adSize 1 adds only view 0; adSize 3 adds views 0 and 1; adSize 0 leaves
                // the list empty, and the dialog still receives that empty list.
                if (adSize >= 1) {
                    list.add(adWorker.updateAdView(null, 0));
                }
                if (adSize > 1) {
                    list.add(adWorker.updateAdView(null, 1));
                }
                adDialog = new RewardAdDialog(activity, themeResId);
                adDialog.showAds(list);
                adDialog.setCanceledOnTouchOutside(false);
                // The worker is recycled as soon as its views are handed to the dialog, so the
                // next show needs a new loadAd.
                adWorker.recycle(); //回收广告资源
            } catch (Exception ex) {
                Logger.error("mi showAd error : ", ex);
                if (MimoStimulateAdService.this.listener != null) {
                    MimoStimulateAdService.this.listener.onShowFailed(ex.getMessage());
                }
            }
            // Cleared even if building the dialog threw.
            loaded = false;
        }
    }

    @Override
    public void destroyAd() {
        try {
            // adWorker is null until the first loadAd; the resulting exception is caught and
            // logged at debug level.
            adWorker.recycle();
        } catch (Exception ex) {
            Logger.debug("mi destroyAd error : ", ex);
        }
    }
}
