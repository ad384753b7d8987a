/*
 * Embeds a banner ad as a view: whichever constructor runs, it stores a size and a position
 * string, then immediately asks the ad SDK's factory for a worker bound to this view and calls
 * loadAndShow with that position. The worker is created once per instance and kept in adWorker,
 * which destroy later recycles. Each SDK call is wrapped in try/catch, so failures are logged
 * instead of thrown to the layout code. The listener callbacks only log.
 */
package com.lordavia.ad.service.xiaomi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.lordavia.ad.service.xiaomi.R;
import com.lordavia.core.service.AdFormat;
import com.lordavia.core.service.ILordaViaBannerAdView;
import com.lordavia.core.service.Logger;
import com.xiaomi.ad.common.pojo.AdType;

public class BannerAdView extends ILordaViaBannerAdView {

    private AdFormat.BannerSize adSize;
    private String adPosition;
    /**
     * Null until the factory call succeeds, and it stays null if the factory throws.
     */
    private IAdWorker adWorker;

    public BannerAdView(Context context, AdFormat.BannerSize size, String adPosition) {
        super(context);
        this.adSize = size;
        this.adPosition = adPosition;
        // Both fields must be set before init, because loading reads adPosition right away.
        init();
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only the position is read from the styled attributes. The size is always BANNER.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.BannerAdView);

        adSize = AdFormat.BannerSize.BANNER;
        // getString yields null when the attribute is absent in the layout, and that null is then
        // passed to loadAndShow.
        adPosition = styledAttrs.getString(R.styleable.BannerAdView_adPosition);
        // Recycled before init so the TypedArray is not held on to; it must not be read after this
        // call.
        styledAttrs.recycle();
        init();
    }

    private void init() {
        loadBannerAd();
    }

    private void loadBannerAd() {

        // The guard makes a repeated call reuse the existing worker instead of creating a second
        // one.
        if(adWorker == null) {
            try {
                // The view itself is passed as the container the worker draws into, and AD_BANNER
                // selects the banner kind.
                adWorker = AdWorkerFactory.getAdWorker(getContext(), this, new MimoAdListener() {

                    @Override
                    public void onAdPresent() {
                        Logger.debug("MiAd onAdPresent");
                    }

                    @Override
                    public void onAdClick() {
                        Logger.debug("MiAd onAdClick");
                    }

                    @Override
                    public void onAdDismissed() {
                        Logger.debug("MiAd onAdDismissed");
                    }

                    @Override
                    public void onAdFailed(String error) {
                        Logger.error("MiAd onAdFailed :" + error);
                    }

                    @Override
                    public void onAdLoaded(int i) {
                        Logger.debug("MiAd onAdLoaded i:" + i);
                    }

                    @Override
                    public void onStimulateSuccess() {
                        Logger.debug("MiAd onStimulateSuccess ");
                    }
                }, AdType.AD_BANNER);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("createBannerAd MiAd error.", e);
            }
        }

        // This runs even when creation failed: adWorker is then null, the call throws
        // NullPointerException, and the catch below logs it, so the view stays empty without
        // crashing.
        try {
            adWorker.loadAndShow(adPosition);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("loadAndShow MiAd BannerAD error.", e);
        }
    }

    @Override
    public void setAdSize(AdFormat.BannerSize size) {
        // Only records the new size; no reload is triggered.
        adSize = size;
    }

    @Override
    public void resume() {
    }

    @Override
    public void destroy() {
        // The worker is recycled but the reference is kept, so a second destroy recycles the same
        // worker again.
        if (adWorker != null) {
            try {
                adWorker.recycle();
            } catch (Exception e) {
                Logger.error("recycle MiAd BannerAD error.", e);
            }
        }
    }

    @Override
    public void pause() {
    }

    @Override
    public void stop() {
    }
}
