/*
 * Shows a Mimo splash ad inside a container supplied by the caller. showSplashAd builds a splash
 * worker on rootView with a listener that forwards shown, clicked, dismissed and failed events to
 * the SplashAdListener, then loads and shows in one call. Nothing is kept between calls; each call
 * creates a new worker. A successful load is only logged, so the caller learns of success through
 * onAdShown.
 */
package com.lordavia.ad.service.xiaomi;

import android.content.Context;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.lordavia.core.service.Logger;
import com.lordavia.core.service.SplashAdListener;
import com.lordavia.core.service.SplashAdService;
import com.xiaomi.ad.common.pojo.AdType;

public class MimoSplashAdService implements SplashAdService {
    private Context context;
    private final String placementId;

    public MimoSplashAdService(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    @Override
    public void showSplashAd(final ViewGroup rootView, final SplashAdListener listener) {
        try {
            AdWorkerFactory.getAdWorker(context,rootView, new MimoAdListener() {
                @Override
                public void onAdPresent() {
                    Logger.debug("SplashAdService MiAD onAdPresent");
                    // Every callback checks for null, so a null listener still shows the ad but
                    // reports no events.
                    if (listener!=null)listener.onAdShown();
                }

                @Override
                public void onAdClick() {
                    Logger.debug("SplashAdService MiAD onAdClick");
                    if (listener!=null)listener.onAdClicked();
                }

                @Override
                public void onAdDismissed() {
                    Logger.debug("SplashAdService MiAD onAdDismissed");
                    if (listener!=null)listener.onAdDismissed();
                }

                @Override
                public void onAdFailed(String error) {
                    Logger.debug("SplashAdService MiAD onAdFailed :"+error);
                    // The SDK's error text is passed on unchanged; this callback and the catch
                    // block both end in onAdFailed, giving the caller one failure path.
                    if (listener!=null)listener.onAdFailed(error);
                }

                @Override
                public void onAdLoaded(int i) {
                    Logger.debug("SplashAdService MiAD onAdLoaded i:" + i);
                }

                @Override
                public void onStimulateSuccess() {
                    Logger.debug("SplashAdService MiAD onStimulateSuccess ");
                }
            }, AdType.AD_SPLASH).loadAndShow(placementId);
        } catch (Exception e) {
            // Reported as a failed ad, so the caller does not wait on the splash.
            e.printStackTrace();
            Logger.error("SplashAdService MiAD onAdFailed showSplashAd error.",e);
            if (listener!=null)listener.onAdFailed(e.getMessage());
        }
    }

}
