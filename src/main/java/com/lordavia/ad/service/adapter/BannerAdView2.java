/*
 * Wraps one SDK BannerView in a container view. The constructor creates the banner, attaches a
 * listener that only logs receipt or failure, and adds the banner as a child. loadAd then asks the
 * SDK for an ad, and destroy releases the banner.
 */
package com.lordavia.ad.service.adapter;

import android.app.Activity;

import com.lordavia.core.service.AdFormat;
import com.lordavia.core.service.ILordaViaBannerAdView;
import com.lordavia.core.service.Logger;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;

public class BannerAdView2 extends ILordaViaBannerAdView {
    private String posId;
    private BannerView bannerView;
    private AdFormat.BannerSize adSize;
    private String appId;
    private Activity activity;


    public BannerAdView2(Activity context, AdFormat.BannerSize adSize,String posId,String appId) {
        super(context);
        this.adSize = adSize;
        this.appId = appId;
        this.posId = posId;
        this.activity = context;
        init();
    }

    private void init() {
        createBannerView();
    }

    private void createBannerView() {
        // The null check stops a second call from adding another banner child; the constructor,
        // through init, is the only caller.
        if(bannerView ==null){
            // The banner is created at the SDK's standard banner size and the given app and
            // position ids.
            bannerView = new BannerView(activity,ADSize.BANNER,appId,posId);
            bannerView.setADListener(new AbstractBannerADListener() {

                @Override
                public void onNoAD(AdError error) {
                    Logger.error( "Banner onNoAD，eCode = " + error.getErrorCode() + ", eMsg = " + error.getErrorMsg());
                }

                @Override
                public void onADReceiv() {
                    Logger.info( "ONBannerReceive");
                }
            });
            addView(bannerView);

        }
    }

    @Override
    public void loadAd() {
        bannerView.loadAD();
    }

    @Override
    public void destroy() {
        if(bannerView!=null){
            bannerView.destroy();
        }
    }

    @Override
    public void setAdSize(AdFormat.BannerSize adSize) {
        this.adSize = adSize;
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }
}
