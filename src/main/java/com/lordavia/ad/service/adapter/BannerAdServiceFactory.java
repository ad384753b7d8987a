/*
 * Builds banner ad views for callers of AdFormat. Given an Activity, it returns a BannerAdView2
 * bound to the app id passed at construction; given any other context, it returns null.
 */
package com.lordavia.ad.service.adapter;

import android.app.Activity;
import android.content.Context;

import com.lordavia.core.service.AdFormat;
import com.lordavia.core.service.ILordaViaBannerAdView;

/**
 * 广告适配器工厂类
 */
public class BannerAdServiceFactory implements AdFormat {

    private Context context;
    private boolean debugMode;
    private String appId;

    /**
     * debug must be non-null because it is unboxed into the primitive field.
     */
    public BannerAdServiceFactory(Boolean debug, Context context, String appId) {
        this.context = context;
        this.debugMode = debug;
        this.appId = appId;
    }

    @Override
    public ILordaViaBannerAdView createBannerAdView(Context context, BannerSize size, String admobId) {
        // The banner view needs an Activity, so callers must be ready for a null result from any
        // other context.
        if (context instanceof Activity) {
            return new BannerAdView2((Activity) context,size, admobId,appId);
        }
        return null;
    }
}
