/*
 * Serves Mimo news-feed native ads for MvAdRequest objects. loadAd keeps one SDK worker per
 * request in workers, recycles it and starts a load. NativeAdListener.onAdLoaded turns the result
 * either into a cached view on the request or, for multiple requests, into a view array, and
 * passes it to the request's listener or displays it through the request itself. getAdView hands
 * out or displays a cached view when one exists; otherwise it sets the listener and loads.
 * Failures reach handleAdFailure, which tells the listener, clears the request's state and, for
 * single requests with adsEnabled, retries after 8 seconds.
 */
package com.lordavia.ad.service.xiaomi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.lordavia.core.service.Logger;
import com.lordavia.core.service.NativeAdService;
import com.lordavia.core.service.model.MvAdRequest;
import com.xiaomi.ad.common.pojo.AdType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 原生广告
 */
public class MimoNativeAdService implements NativeAdService {
    private static String TAG = "NativeAdService";
    private static final int AD_STATE_IDLE = 0;
    private static final int AD_STATE_LOADING = 1;
    private static final int AD_STATE_LOADED = 2;
    private final boolean enabled;
    private Context context;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Searched with contains and indexOf, so matching uses MvAdRequest's equals; a caller's
     * request equal to a stored one is served from the stored one's cache.
     */
    private List<MvAdRequest> pendingAds = new ArrayList<>();
    /**
     * One worker per request, created on the first load and reused for later loads.
     */
    private Map<MvAdRequest, IAdWorker> workers = new HashMap<>();

    public MimoNativeAdService(Boolean enabled, Context context) {
        this.enabled = enabled;
        this.context = context;
    }

    @Override
    public void preloadAd(MvAdRequest mvAdRequest) {
        // Duplicate preloads are ignored, so preloadAd loads a given request at most once.
        if (pendingAds.contains(mvAdRequest)) return;
        pendingAds.add(mvAdRequest);
        // Multiple requests are never preloaded; only getMultiAdView loads them, with an explicit
        // count.
        if (MimoSdkInitializer.adsEnabled && !mvAdRequest.isMultiple()) {
            loadAd(mvAdRequest,-1);
        }
    }

    @Override
    public View getAdView(MvAdRequest mvAdRequest, Listener listener) {
        if (pendingAds.contains(mvAdRequest)) {
            // Works on the stored request, which holds the cache and the load time, rather than on
            // the argument.
            MvAdRequest mvAd = pendingAds.get(pendingAds.indexOf(mvAdRequest));
            long loadTime = mvAd.getLoadTime();
            View cached = mvAd.getCachedView();
            if (cached != null && cached.getParent() instanceof ViewGroup) {
                // A cached view may still sit in the list or dialog that showed it last.
                ((ViewGroup) cached.getParent()).removeView(cached);
            }
            if (cached != null) {//已请求并已缓存广告
                // With no listener, the request displays the cached view itself and null is
                // returned; with one, the view is returned for the caller to place. The cache is
                // not cleared, so a later call can receive the same view.
                if (listener == null) {// 直接显示广告
                    mvAdRequest.displayAd(cached,loadTime);
                    return null;
                } else {
                    return cached;
                }
            } else {//已请求，未缓存广告对象，则设置listener等待加载
                // Set on the stored request because NativeAdListener reads the listener from its
                // request object when the load finishes.
                mvAd.setListener(listener);
                loadAd(mvAd,-1);
            }
        } else {
            // An unknown request is stored and loaded; its view arrives through the listener, so
            // null is returned.
            mvAdRequest.setListener(listener);
            pendingAds.add(mvAdRequest);
            loadAd(mvAdRequest,-1);
        }
        return null;
    }

    @Override
    public void getMultiAdView(final MvAdRequest mvAdRequest, Listener listener, int size) {
        Logger.debug(TAG, "NativeAdService MiAD getMultiAdView size:" + size);
        // Multiple requests are not added to pendingAds, so getAdView and preloadAd's duplicate
        // check never see them.
        mvAdRequest.setListener(listener);
        loadAd(mvAdRequest,size);
    }

    @Override
    public void removeListener(MvAdRequest mvAdRequest) {
        mvAdRequest.setListener((Listener) null);
    }

    private void handleAdFailure(final MvAdRequest mvAd) {
        // The listener is told first and then dropped, so a retry only refills the cache and does
        // not report to the same listener again.
        if (mvAd.getListener()!=null)mvAd.getListener().onAdFailed();
        mvAd.setListener((NativeAdService.Listener) null);
        mvAd.setLoading(false);
        mvAd.setCachedView(null);
        if (MimoSdkInitializer.adsEnabled && !mvAd.isMultiple()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadAd(mvAd,-1);
                }
            }, 8000);
        }
    }

    /**
     * A size of -1 means a single-ad load; any other value goes to the two-argument SDK load.
     */
    private void loadAd(final MvAdRequest mvAd, final int size) {
        IAdWorker worker = workers.get(mvAd);
        if (worker == null){
            try {
                // Created with no container view, and bound to this request through its listener.
                worker = AdWorkerFactory.getAdWorker(context, null, new NativeAdListener(mvAd), AdType.AD_STANDARD_NEWSFEED);
                workers.put(mvAd, worker);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(TAG, "NativeAdService MiAD getAdWorker error.",e);
            }
        }
        if ( worker != null) {
            try {
                worker.recycle();
                if (size== -1){
                    worker.load(mvAd.getPlacementId());
                }else {
                    worker.load(mvAd.getPlacementId(),size);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(TAG, "NativeAdService MiAD load error.",e);
                handleAdFailure(mvAd);
            }
        }
    }

    class NativeAdListener implements MimoAdListener {
        private MvAdRequest ad;

        NativeAdListener(MvAdRequest mvAdRequest) {
            this.ad = mvAdRequest;
        }

        @Override
        public void onAdPresent() {
            Logger.debug(TAG, "NativeAdService MiAD onAdPresent");
        }

        @Override
        public void onAdClick() {
            Logger.debug(TAG, "NativeAdService MiAD onAdClick");
        }

        @Override
        public void onAdDismissed() {
            Logger.debug(TAG, "NativeAdService MiAD onAdDismissed");
        }

        @Override
        public void onAdFailed(String error) {
            Logger.error(TAG, "NativeAdService MiAD onAdFailed" + " e : " + error);
            handleAdFailure(ad);
        }

        @Override
        public void onAdLoaded(int adCount) {
            Logger.debug(TAG, "NativeAdService MiAD onAdLoaded");
            try {
                if (ad.isMultiple()) {
                    // One view per ad the SDK reported, indexes 0 to adCount-1.
                    View[] views =new View[adCount];
                    for (int j=0;j <adCount ;j++) {
                        views[j]=workers.get(ad).updateAdView(null, j);
                    }
                    Logger.debug(TAG, "NativeAdService MiAD updateAdView i:" + adCount);
                    if (ad.getListener()!=null)ad.getListener().onAdsLoaded(views);
                } else {
                    // A single request caches index 0 on the request, so getAdView can hand it out
                    // later even when no listener was waiting.
                    View adView =  workers.get(ad).updateAdView(null, 0);
                    Logger.debug(TAG, "NativeAdService MiAD updateAdView i:" + adCount);
                    ad.setCachedView(adView);
                    long loadTime = ad.getLoadTime();
                    // 直接给组件设置
                    if (ad.getListener()!=null) {
                        // The listener returns false when it could not use the view; the request
                        // then displays the view itself.
                        boolean success = ad.getListener().onAdLoaded(ad.getCachedView());
                        if (!success) {
                            ad.displayAd(adView, loadTime);
                        }
                        // The listener is used once. With adsEnabled, a fresh load starts at once
                        // to refill the cache for the next getAdView.
                        ad.setListener((NativeAdService.Listener) null);
                        ad.setLoading(false);
                        if (MimoSdkInitializer.adsEnabled) loadAd(ad,-1);
                    } else {
                        ad.setLoading(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.warn(TAG, "NativeAdService MiAD updateAdView error. ",e);
                handleAdFailure(ad);
            }
        }

        @Override
        public void onStimulateSuccess() {
        }
    }
}
