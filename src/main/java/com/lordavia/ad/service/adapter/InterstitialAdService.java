/*
 * Manages interstitial ads per Activity. prepare creates an SDK ad for the activity and, when the
 * global ad switch is on, starts loading it. showAdWhenReady either shows the ad at once or sets a
 * pending show that notifyListener fulfils once a load succeeds. Ready state is kept per ad in
 * readyMap, while the adReady, loading and pendingShow flags are shared by all activities. Load
 * outcomes come back through InterstitialListener, which with the switch on posts a new request 8
 * seconds after a failure. release drops an activity's ad and listener.
 */
package com.lordavia.ad.service.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lordavia.core.service.IAdService;
import com.lordavia.core.service.IInterstitialAdService;
import com.lordavia.core.service.Logger;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;

/**
 * 插屏广告实现
 */
public class InterstitialAdService implements IInterstitialAdService {
    private static String TAG = "InterstitialAd";
    private Context context;
    private  final String appId;
    /**
     * One SDK ad per activity, filled by prepare and emptied by release.
     */
    private Map<Activity,InterstitialAD> interstitialAds = new HashMap<>();
    private  final String placementId;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Map<Activity,IAdService.InterstitialAdListener> listeners = new HashMap<>();
    /**
     * Keyed by the ad object, so a prepare call that replaces an activity's ad starts that
     * activity as not ready.
     */
    private Map<InterstitialAD,Boolean> readyMap = new HashMap<>();

    /**
     * These three flags are shared across activities: adReady is the last reported state,
     * pendingShow asks notifyListener to show once a load succeeds, and loading blocks overlapping
     * requests.
     */
    private boolean adReady = false;
    private boolean pendingShow = false;
    private boolean loading = false;

    /**
     * requestAd resets this to 1, and onNoAD takes its extra-load branch only while the value is
     * zero or less.
     */
    private int retryCount =1;

    /**
     * The second argument becomes placementId and the third becomes appId; createInterstitial
     * passes them to the SDK in that order.
     */
    public InterstitialAdService(Context context,final String debugUintId,final String intertUntiId) {
        this.context = context;
        this.appId=intertUntiId;
        placementId = debugUintId;
    }

    /**
     * Builds the same state as the three-argument constructor; channel is not stored.
     */
    public InterstitialAdService(Context context,final String debugUintId,final String intertUntiId,String channel) {
        this.context = context;
        this.appId=intertUntiId;
        placementId = debugUintId;
    }


    @Override
    public void showAd(Activity activity) {
        // Without a prepared ad for this activity nothing happens, not even a listener callback.
        if(interstitialAds.get(activity)==null)return;
            InterstitialAD iAd = interstitialAds.get(activity);
            Boolean ready = readyMap.get(interstitialAds.get(activity));
        if(ready!=null&&ready){
            iAd.show();//只是展示插页广告
            // A shown ad is used up; the next one is loaded afresh.
            readyMap.put(iAd, false);
        }
        // adReady is cleared even when no ready ad was shown, and the listener then hears false.
        adReady = false;
        notifyListener(activity);
    }

    @Override
    public void showAdWhenReady(Activity activity){
        // This checks the shared adReady, which another activity's ad may have set; showAd then
        // checks this activity's own ad.
        if(adReady){
            showAd(activity);
        } else {
            pendingShow = true;
            // With the switch on, prepare and the close and failure callbacks already start loads,
            // so only the off case requests one here.
            if(!AdSwitch.enabled){
                requestAd(activity);
            }
        }

    }

    @Override
    public void prepare(Activity activity){
        // prepare must come first for an activity: showAd, isAdReady and loadInterstitial all
        // return early while the activity has no ad.
        createInterstitial(activity);
        if(AdSwitch.enabled){
            requestAd(activity);
        }
    }

    @Override
    public boolean isAdReady(Activity activity){
        // This is a per-activity check through readyMap; it returns false when the activity is
        // unprepared or its ad has never loaded.
        if(interstitialAds.get(activity)==null)return false;
        Boolean ready = readyMap.get(interstitialAds.get(activity));
        return  ready!=null?ready:false;
    }




    @Override
    public void setListener(Activity context, IAdService.InterstitialAdListener listener) {
        // Each activity holds one listener, and a second call replaces the first; without a
        // listener, notifyListener also skips the pending-show step.
        listeners.put(context,listener);
    }

    @Override
    public void release(Activity context) {
        // The ad is removed first so its ready entry can be dropped; a retry already posted then
        // finds no ad and loads nothing.
        InterstitialAD iAd = interstitialAds.remove(context);
        if(iAd!=null){
            readyMap.remove(iAd);
        }
        listeners.remove(context);
    }

    /**
     * Each instance is bound to one activity and the ad it was attached to, so its callbacks
     * update that ad's ready entry and that activity's listener.
     */
    private class InterstitialListener extends AbstractInterstitialADListener{

        private Activity activity;
        private InterstitialAD ad;

        InterstitialListener(Activity activity,InterstitialAD ad){
            this.activity = activity;
            this.ad = ad;
        }
        @Override
        public void onNoAD(AdError error) {
            Logger.error( "Banner onNoAD，eCode = " + error.getErrorCode() + ", eMsg = " + error.getErrorMsg());
            // The listener hears false first. With the switch on, loading is cleared so the
            // request posted on the main looper 8000 ms later passes requestAd's guard.
            adReady = false;
            notifyListener(activity);
            if (AdSwitch.enabled) {
                loading = false;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestAd(activity);
                    }
                },8000);
            } else {
                if (retryCount <= 0) {
                    Logger.info("InterstitialAdService 加载重试");
                    retryCount++;
                    loadInterstitial(activity);
                } else {
                    Logger.info("InterstitialAdService 重试完成,没有请求道广告");
                    loading = false;
                }

            }
        }

        @Override
        public void onADReceive() {
            Logger.debug("InterstitialAdService", "ad is ready : ");
            adReady = true;
            loading = false;
            // Marks this ad ready; notifyListener can then fulfil a pending show, which calls
            // showAd and marks the ad used again.
            readyMap.put(ad,true);
            notifyListener(activity);
        }

        @Override
        public void onADClicked() {
            Log.e(TAG,"ad click!");
            notifyClicked(activity);
        }

        @Override
        public void onADClosed() {
            Log.e(TAG,"ad skip!");
            // With the switch on, a new load starts right after close; the shown ad's entry is
            // already false, so loadInterstitial goes on to the SDK.
            if(AdSwitch.enabled){
                requestAd(activity);
            }
            notifyClosed(activity);
        }
    }


    private void requestAd(Activity activity){
        // The loading flag is shared, so while any activity's load is in flight, requests for
        // other activities are dropped.
        if(loading)return;
        loading = true;
        retryCount = 1;
        loadInterstitial(activity);
    }


    private void loadInterstitial(Activity activity) {
        if(interstitialAds.get(activity)==null)return;
        Boolean ready = readyMap.get(interstitialAds.get(activity));
        // An ad that is already loaded is reused instead of being requested again; the load ends
        // here and a listener, if set, hears of it.
        if(ready!=null&&ready){
            adReady = true;
            loading = false;
            notifyListener(activity);
            return;
        }
        // A new listener is attached on every load so that callbacks carry this activity and this
        // ad.
        interstitialAds.get(activity).setADListener(new InterstitialListener(activity,interstitialAds.get(activity)));
        interstitialAds.get(activity).loadAD();

    }

    private void createInterstitial(Activity activity) {
        interstitialAds.put(activity,new InterstitialAD(activity,placementId,appId));

    }


    private void notifyListener(Activity activity){
        if(listeners.get(activity)==null)  return;
        listeners.get(activity).onReadyChanged(adReady);
        // A pending show is honoured only when the activity has a listener and adReady is true.
        // pendingShow is cleared before showAd runs, and showAd's own notifyListener call then
        // sees adReady false and does not recurse.
        if(pendingShow&&adReady){
            pendingShow = false;
            showAd(activity);
        }
    }

    private void notifyClosed(Activity activity){
        if(listeners.get(activity)==null) return;
        listeners.get(activity).onAdClosed();
    }

    private void notifyClicked(Activity activity){
        if(listeners.get(activity)==null) return;
        listeners.get(activity).onAdClicked();
    }

}
