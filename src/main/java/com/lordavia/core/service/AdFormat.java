/*
 * Banner views come from createBannerAdView, whose default answers null. Callers of
 * getBannerAdView must therefore expect no banner from a format that does not override it.
 */
package com.lordavia.core.service;

import android.content.Context;

/**
 * Makes banner ad views. Factories implement createBannerAdView; getBannerAdView is the name the
 * managers call, and answers the same view.
 */
public interface AdFormat {
    enum BannerSize {
        BANNER
    }

    default ILordaViaBannerAdView createBannerAdView(Context context, BannerSize size, String slotKey) {
        return null;
    }

    default ILordaViaBannerAdView getBannerAdView(Context context, BannerSize size, String slotKey) {
        return createBannerAdView(context, size, slotKey);
    }
}
