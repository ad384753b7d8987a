/*
 * Wraps Mimo interstitial ads per Activity. initAd creates an SDK worker bound to the activity's
 * decor view and, when MimoSdkInitializer.adsEnabled is set, starts a load. Workers and listeners
 * live in maps keyed by activity, but ready, pendingShow, loading and retryCount are shared by all
 * activities. Callbacks from InterstitialAdListener update those flags and call notifyListener,
 * which reports the load state and serves a show that showAdWhenReady left pending. Failures go
 * through handleLoadFailure, which either schedules a fresh load after 8 seconds or retries once
 * in place, depending on adsEnabled.
 */
package com.lordavia.ad.service.xiaomi;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.lordavia.core.service.InterstitialAd;
import com.lordavia.core.service.ActivityInterstitialAdService;
import com.lordavia.core.service.Logger;
import com.xiaomi.ad.common.pojo.AdType;

import java.util.HashMap;
import java.util.Map;

public class MimoInterstitialAdService implements ActivityInterstitialAdService {
    private static String TAG = "InterstitialAd";
    /**
     * Keyed by Activity, so both maps keep each activity reachable until destroyAd removes its
     * entries.
     */
    private Map<Activity, IAdWorker> activityWorkers = new HashMap<>();
    private Handler handler = new Handler(Looper.getMainLooper());
    private Map<Activity, InterstitialAd.Listener> activityListeners = new HashMap<>();
    /**
     * ready, pendingShow and loading are single flags for the whole service, so a load that
     * completes for one activity marks the service ready for every activity.
     */
    private boolean ready = false;
    private boolean pendingShow = false;
    private boolean loading = false;
    private final String placementId;
    /**
     * Counts the in-place retries left for the current request; requestLoad resets it to 1, so
     * with adsEnabled false handleLoadFailure calls doLoad again at most once per request.
     */
    private int retryCount = 1;
    private Context context;

    public MimoInterstitialAdService(Context context, String placementId,String panelId) {
        this.context = context;
        this.placementId = placementId;
    }
    public MimoInterstitialAdService(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    @Override
    public void showAd(Activity activity) {
        // A call before initAd or after destroyAd does nothing and fires no listener callback.
        if (activityWorkers.get(activity)==null)return;
        IAdWorker iAdWorker = activityWorkers.get(activity);
        try {
            if (iAdWorker.isReady()) {
                iAdWorker.show();
            }
        } catch (Exception e) {
            Logger.error("show MiAd interstitial AD error:",e);
        }
        // ready is cleared whether or not the worker actually showed. The listener then hears that
        // no ad is loaded, and notifyListener cannot call back into showAd because ready is now
        // false.
        ready = false;
        notifyListener(activity);
    }

    @Override
    public void showAdWhenReady(Activity activity) {
        // Uses the shared flag, not the worker. When nothing is ready, the show is marked pending,
        // and the next notifyListener call with ready true (from onAdLoaded or doLoad) performs
        // it.
        if (ready) {
            showAd(activity);
        } else {
            pendingShow = true;
            // Loads here only when adsEnabled is false; with it true, initAd, onAdDismissed and
            // handleLoadFailure already start loads.
            if (!MimoSdkInitializer.adsEnabled) requestLoad(activity);
        }
    }

    @Override
    public void initAd(Activity activity) {
        // The worker must exist before requestLoad, because doLoad stops without loading when the
        // map has no worker for the activity.
        createWorker(activity);
        if (MimoSdkInitializer.adsEnabled) requestLoad(activity);
    }

    @Override
    public boolean isAdReady(Activity activity) {
        if (activityWorkers.get(activity)==null)return false;
        try {
            // Asks the SDK worker directly rather than reading the shared ready flag.
            return activityWorkers.get(activity).isReady();
        } catch (Exception e) {
            Logger.error("interstitial MiAd isReady error:",e);
            return false;
        }
    }

    @Override
    public void setListener(Activity activity, InterstitialAd.Listener listener) {
        activityListeners.put(activity, listener);
    }

    @Override
    public void destroyAd(Activity activity) {
        activityWorkers.remove(activity);
        activityListeners.remove(activity);
    }

    private void requestLoad(final Activity activity) {
        // Prevents overlapping loads. loading is cleared by onAdLoaded, by doLoad's early exits,
        // or by handleLoadFailure.
        if (loading) return;
        loading = true;
        retryCount = 1;
        doLoad(activity);
    }

    private void doLoad(final Activity activity) {
        try {
            // No worker means creation failed or destroyAd ran; loading is cleared so that a later
            // requestLoad can proceed.
            if (activityWorkers.get(activity)==null) {
                loading = false;
                return;
            }
            if (activityWorkers.get(activity).isReady()) {
                ready = true;
                loading = false;
                // If the worker already holds an ad, ready is reported without another SDK load, and
                // a pending show is served.
                notifyListener(activity);
            } else {
                // The result arrives later through InterstitialAdListener.onAdLoaded or
                // onAdFailed.
                activityWorkers.get(activity).load(placementId);
            }
        } catch (Exception e) {
            Logger.error("load interstitial MiAd  error:",e);
            e.printStackTrace();
            handleLoadFailure(activity);
        }
    }


    private void createWorker(Activity activity) {
        try {
           // The listener captures this activity, so SDK callbacks reach this activity's map
           // entries.
           IAdWorker worker = AdWorkerFactory.getAdWorker(activity,(ViewGroup) activity.getWindow().getDecorView(), new InterstitialAdListener(activity), AdType.AD_INTERSTITIAL);
            activityWorkers.put(activity,worker);
        } catch (Exception e) {
            // A creation failure takes the load-failure path. With adsEnabled, this schedules
            // requestLoad, which finds no worker and clears loading.
            handleLoadFailure(activity);
            Logger.error("init interstitial MiAd error.", e);
            e.printStackTrace();
        }
    }


    private void notifyListener(Activity activity) {
        // With no registered listener, nothing is reported and a pending show is not served
        // either.
        if (activityListeners.get(activity)==null)return;
        activityListeners.get(activity).onLoadStateChanged(ready);
        if (pendingShow && ready) {
            pendingShow = false;
            showAd(activity);
        }
    }

    private void notifyClosed(Activity activity) {
        if (activityListeners.get(activity)==null)return;
        activityListeners.get(activity).onAdClosed();
    }

    private void notifyClicked(Activity activity) {
        if (activityListeners.get(activity)==null)return;
        activityListeners.get(activity).onAdClicked();
    }

    private void handleLoadFailure(final Activity activity) {
        ready = false;
        notifyListener(activity);
        // With adsEnabled true, each failure clears loading and posts requestLoad on the main
        // looper 8000 ms later. With it false, the first failure takes retryCount from 1 to 0 and
        // calls doLoad again at once, and a second failure only clears loading.
        if (MimoSdkInitializer.adsEnabled) {
            loading = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestLoad(activity);
                }
            }, 8000);
        } else if (retryCount > 0) {
            Logger.debug("InterstitialAdService 加载重试");
            retryCount--;
            doLoad(activity);
        } else {
            Logger.debug("InterstitialAdService 重试完成,没有请求道广告");
            loading = false;
        }
    }

    private class InterstitialAdListener implements MimoAdListener {
        private Activity activity;

        InterstitialAdListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onAdPresent() {
            Logger.debug("interstitial MiAd onAdPresent");
        }

        @Override
        public void onAdClick() {
            Logger.debug("interstitial MiAd onAdClick");
            notifyClicked(activity);
        }

        @Override
        public void onStimulateSuccess() {
            Logger.debug("interstitial MiAd onStimulateSuccess");
        }

        @Override
        public void onAdDismissed() {
            Logger.debug("interstitial MiAd onAdDismissed");
            // A new load starts right after dismissal when adsEnabled is set, so the next show can
            // find an ad ready.
            if (MimoSdkInitializer.adsEnabled) requestLoad(activity);
            notifyClosed(activity);
        }

        @Override
        public void onAdFailed(String errorCode) {
            Logger.error("InterstitialAdService", String.format("InterstitialAd onAdFailedToLoad (%s)", errorCode));
            handleLoadFailure(activity);
        }

        @Override
        public void onAdLoaded(int size) {
            Logger.debug("interstitial MiAd onAdLoaded");
            // notifyListener may show the ad immediately if showAdWhenReady left a show pending.
            ready = true;
            loading = false;
            notifyListener(activity);
        }
    }
}
