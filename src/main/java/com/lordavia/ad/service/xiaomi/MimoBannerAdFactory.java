/*
 * Builds banner ad views for the Mimo SDK. Each createBannerAdView call returns a new BannerAdView
 * made from the context, size and placement id passed to that call, not from the context held by
 * the factory.
 */
package com.lordavia.ad.service.xiaomi;

import android.content.Context;

import com.lordavia.ad.service.xiaomi.view.BannerAdView;
import com.lordavia.core.service.AdFormat;
import com.lordavia.core.service.ILordaViaBannerAdView;

public class MimoBannerAdFactory implements AdFormat {
    private Context context;
    private boolean enabled;

    public MimoBannerAdFactory(Boolean enabled, Context context) {
        this.context = context;
        this.enabled = enabled;
    }

    @Override
    public ILordaViaBannerAdView createBannerAdView(Context context,BannerSize size,String placeId) {
        return new BannerAdView(context,size,placeId);
    }
}
