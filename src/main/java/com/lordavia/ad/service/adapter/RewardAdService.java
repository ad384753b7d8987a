/*
 * Loads and shows one rewarded video ad from the SDK, acting as the SDK's listener itself. loadAd
 * creates the ad on first use and reuses a loaded ad while it is still more than one second from
 * expiry; otherwise it starts an SDK load. onADLoad or onError then ends the load and reports to
 * the most recent callback. showAd shows a ready ad once, after which a new load is needed.
 */
package com.lordavia.ad.service.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.lordavia.core.service.IRewardAdService;
import com.lordavia.core.service.Logger;
import com.lordavia.core.service.model.LoadParameters;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

public class RewardAdService implements IRewardAdService, RewardVideoADListener {
    private Context context;
    private final String appId;
    private final String placementId;

    private RewardVideoAD rewardAd;

    private RewardAdCallback callback;
    private boolean adReady = false;
    private boolean loading = false;

    public RewardAdService(Context context, final String appId, final String unitId){
        this.context = context;
        this.placementId = unitId;
        this.appId = appId;
    }


    @Override
    public void loadAd(RewardAdCallback callback) {
        // Supplies load parameters built with a 3000 timeout.
        loadAd(callback, new LoadParameters.Builder().setTimeout(3000).build());
    }

    @Override
    public void loadAd(RewardAdCallback callback, LoadParameters loadParameters) {
        // The callback is replaced before the loading check, so a call made during a load in
        // flight redirects that load's result to the new callback.
        this.callback = callback;
        // Either overload may come first, so the ad is made here.
        if(rewardAd==null){
            rewardAd = new RewardVideoAD(context,appId,placementId,this);
        }
        // While a load is in flight, further calls only swap the callback.
        if(loading)return;
            loading = true;
            // 已加载且未过期时直接回调
            if (adReady && SystemClock.elapsedRealtime() < rewardAd.getExpireTimestamp() - 1000) {
                callback.onAdLoaded();
                loading = false;
                return;
            }
        rewardAd.loadAD();
    }


    @Override
    public void showAd(Activity activity) {
        showAd();
    }

    @Override
    public void showAd() {
        // Without a ready ad this does nothing and reports nothing; clearing adReady means the
        // next show needs a new load.
        if (adReady) {
            rewardAd.showAD();
            adReady = false;
        }
    }

    @Override
    public void release() {

    }

    @Override
    public void onADLoad() {
        Logger.info( "GDT RewardAdService onADLoad ");
        loading = false;
        // Marking the ad ready is what lets the next loadAd reuse it and lets showAd show it.
        adReady = true;
        if (callback != null) {
            callback.onAdLoaded();
        }
    }

    @Override
    public void onVideoCached() {
        Logger.info( "GDT RewardAdService onVideoCached ");

    }

    @Override
    public void onADShow() {
        Logger.info( "GDT RewardAdService onADShow ");

    }

    @Override
    public void onADExpose() {
        Logger.info( "GDT RewardAdService onADExpose ");
    }

    @Override
    public void onReward() {
        Logger.info( "GDT RewardAdService onReward ");
        // The reward is reported only to the callback passed to the latest loadAd call.
        if (callback != null) {
            callback.onRewarded();
        }
    }

    @Override
    public void onADClick() {
        Logger.info( "GDT RewardAdService onADClick ");
        if(callback!=null){
            callback.onAdClicked();
        }

    }

    @Override
    public void onVideoComplete() {
        Logger.info( "GDT RewardAdService onVideoComplete ");
    }

    @Override
    public void onADClose() {
        Logger.info( "GDT RewardAdService onADClose ");
    }

    @Override
    public void onError(AdError adError) {
        Logger.error( "GDT RewardAdService onError error code:"+adError.getErrorCode()+" , msg:"+adError.getErrorMsg());
        // Clearing loading lets the next loadAd try again; adReady is left unchanged.
        loading = false;
        if(callback!=null){
            callback.onAdFailed(adError.getErrorMsg());
        }
    }
}
