/*
 * The lookup the app's managers use to reach ad services by AdPlatform, with one getter per kind
 * of ad. AdServiceFactory answers null for every platform except Default.
 */
package com.lordavia.core.service;

import com.lordavia.core.service.type.AdPlatform;

/**
 * The ad services of one platform, as the managers in common/service ask for them. A platform
 * without a service answers null.
 */
public interface AppService {
    NativeAdService getNativeAdService(AdPlatform platform);

    AdFormat getBannerAdService(AdPlatform platform);

    InterstitialAdService getInterstitialAdService(AdPlatform platform);

    AdPreloadService getAdPreloadService(AdPlatform platform);

    PopupAdService getPopupAdService(AdPlatform platform);

    SplashAdService getSplashAdService(AdPlatform platform);
}
