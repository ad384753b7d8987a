/*
 * Base for the object that builds every ad service once, in its constructor, and then hands the
 * services out. Subclasses fill the protected fields in initAdServices and set up native slots in
 * initNativeAdSlots. Each getter answers its field for AdPlatform.Default and null for any other
 * platform. tencentAdService serves both interstitial and preload requests, since its type extends
 * both interfaces.
 */
package com.lordavia.core.service;

import android.app.Application;

import com.lordavia.core.service.type.AdPlatform;

/**
 * Creates the ad services once, when the application starts, and hands them out by platform.
 * Only the default platform has services.
 */
public abstract class AdServiceFactory implements AppService {
    protected final Application application;
    protected PopupAdService popupAdService;
    protected AdFormat bannerAdService;
    protected NativeAdService nativeAdService;
    protected SimpleInterstitialAdService tencentAdService;
    protected SplashAdService splashAdService;

    public AdServiceFactory(Application application) {
        this.application = application;
        // Both abstract methods run inside this constructor, before the subclass constructor body
        // and field initializers, so they must not rely on fields of the subclass.
        initAdServices();
        initNativeAdSlots();
    }

    protected abstract void initAdServices();

    protected abstract void initNativeAdSlots();

    @Override
    public NativeAdService getNativeAdService(AdPlatform platform) {
        return platform == AdPlatform.Default ? nativeAdService : null;
    }

    @Override
    public AdFormat getBannerAdService(AdPlatform platform) {
        return platform == AdPlatform.Default ? bannerAdService : null;
    }

    @Override
    public InterstitialAdService getInterstitialAdService(AdPlatform platform) {
        return platform == AdPlatform.Default ? tencentAdService : null;
    }

    @Override
    public AdPreloadService getAdPreloadService(AdPlatform platform) {
        return platform == AdPlatform.Default ? tencentAdService : null;
    }

    @Override
    public PopupAdService getPopupAdService(AdPlatform platform) {
        return platform == AdPlatform.Default ? popupAdService : null;
    }

    @Override
    public SplashAdService getSplashAdService(AdPlatform platform) {
        return platform == AdPlatform.Default ? splashAdService : null;
    }
}
