/*
 * Loads native express ads from the SDK for AdParameter descriptions, in two modes. Single-ad
 * parameters are tracked in pendingParams: preload and getAdView start loads, and a loaded view is
 * stored on the parameter until it is given to a listener or displayed. With the global switch on,
 * each use or failure starts a refill. Multi-ad parameters bypass the list: getMultiAdView loads a
 * given count and passes the rendered views to the listener in one call. Every outcome arrives at
 * the anonymous listener in loadAd, which clears the parameter's listener and loading flag.
 */
package com.lordavia.ad.service.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.lordavia.core.service.INativeAdService;
import com.lordavia.core.service.Logger;
import com.lordavia.core.service.model.AdParameter;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * 原生广告实现
 */
public class NativeAdService implements INativeAdService {
  private static String TAG = "NativeAdService";
  private Context context;
  private final String appId;
  private Handler handler = new Handler(Looper.getMainLooper());
  private final boolean enabled;
  /**
   * Lookups use contains and indexOf, so matching goes by AdParameter.equals; the stored instance,
   * not the caller's, holds the loaded view and the listener.
   */
  private List<AdParameter> pendingParams = new ArrayList<>();

  private static final int MODE_DEFAULT = 0;
  /**
   * Passed to the SDK's loadAD as its argument, the same slot that getMultiAdView fills with its
   * requested count; single-ad loads always pass MODE_RETRY.
   */
  private static final int MODE_RETRY = 1;

  private static final int LOAD_COUNT = 2;
  /**
   * enabled must be non-null because it is unboxed into the final field.
   */
  public NativeAdService(Boolean enabled, Context context, final String appId) {
    this.enabled = enabled;
    this.context = context;
    this.appId = appId;
  }

  @Override
  public void preload(AdParameter parameter) {
    // A parameter equal to one already tracked is ignored, so repeated preloads start no extra
    // loads.
    if(pendingParams.contains(parameter))return;
    pendingParams.add(parameter);
    // Multi-ad parameters are only recorded here; they load through getMultiAdView.
    if(AdSwitch.enabled && !parameter.isMultiLoadAd()){
      loadAd(parameter,MODE_RETRY);
    }
  }

  @Override
  public View getAdView(AdParameter parameter, NativeAdListener listener) {
    if(parameter.isMultiLoadAd()){
        throw new RuntimeException("getAdView:this method only support AdParameter.isMultiLoadAd()==false ");
    }
    if(pendingParams.contains(parameter)){
        AdParameter p  = pendingParams.get(pendingParams.indexOf(parameter));
        long delay = p.getDelay();
        View adView = p.getAdView();
        // A refill starts on every call for a tracked parameter, whether or not a stored view was
        // available.
        loadAd(p,MODE_RETRY);
        if(adView!=null){
            // With no listener, the stored view is displayed through the caller's parameter using
            // the stored delay, null is returned, and the view stays stored until the refill
            // replaces it.
            if(listener==null){
                parameter.displayAdView(adView,delay);
            } else {
                // Handed out once: a second call before the refill gets none, not the same view.
                p.setAdView((View)null);
                return adView;
            }
        } else {
            // With no view yet, the listener is parked on the stored parameter and receives the
            // view from onADLoaded, so this call returns null.
            p.setListener(listener);
        }
    } else {
        // For a parameter seen for the first time, it is tracked and loaded with the listener
        // attached, and the view arrives later through that listener.
        parameter.setListener(listener);
        pendingParams.add(parameter);
        loadAd(parameter,MODE_RETRY);
    }
    return null;
  }

  @Override
  public void getMultiAdView(AdParameter parameter, NativeAdListener listener, int adSizeCount) {
    if(!parameter.isMultiLoadAd()){
        new RuntimeException("getMultiAdView:this method only support AdParameter.isMultiLoadAd()==true ");
    }
    Logger.info( "GDT getMultiAdView adID:"+parameter.getAdId()+" ,size:"+adSizeCount);
    parameter.setListener(listener);
    // adSizeCount goes straight to the SDK as the load count, and the parameter is not added to
    // pendingParams.
    loadAd(parameter,adSizeCount);
  }

  @Override
  public void release(AdParameter parameter) {
    // This only detaches the listener: a load in flight still finishes, and in single mode its
    // view is stored on the parameter.
    parameter.setListener((NativeAdListener)null);
  }

  private void loadAd(final AdParameter parameter,int mode){
    ADSize adSize = new ADSize(parameter.getWidth(),parameter.getHeight());

    // Each call creates a new SDK loader and listener bound to this parameter; earlier loaders are
    // not kept.
    NativeExpressAD nativeEAD = new NativeExpressAD(context,adSize,appId,parameter.getAdId(),new NativeExpressAD.NativeExpressADListener() {

      @Override
      public void onADLoaded(List<NativeExpressADView> adList) {
        Logger.info( "GDT Native onADLoaded adSize:"+adList.size());
        if(parameter.isMultiLoadAd()){
            // Multi mode renders every returned view and hands all of them over in one onAdsLoaded
            // call; if the listener was released by then, the views are dropped.
            View[] adViews =  new View[adList.size()];
            for(int i=0;i<adList.size();i++){
                NativeExpressADView adView= adList.get(i);
                adView.render();
                adViews[i] = adView;
            }
            if(parameter.getListener()!=null){
                parameter.getListener().onAdsLoaded(adViews);
                parameter.setListener((NativeAdListener)null);
            }
            parameter.setLoading(false);
        } else {
            // Single mode uses only the first returned view.
            NativeExpressADView adView= adList.get(0);
            adView.render();
            parameter.setAdView(adView);
            long delay = parameter.getDelay();
            if(parameter.getListener()!=null){
                // When onAdLoaded returns false, the listener did not take the view, so the
                // parameter displays it with its delay value.
                if(!parameter.getListener().onAdLoaded(parameter.getAdView())){
                    parameter.displayAdView(adView,delay);
                }
                parameter.setListener((NativeAdListener)null);
                parameter.setLoading(false);
                // Once a listener has consumed a view, a replacement load starts immediately when
                // the switch is on. With no listener, the view waits on the parameter for
                // getAdView.
                if(AdSwitch.enabled&&!parameter.isMultiLoadAd()){
                    loadAd(parameter,MODE_RETRY);
                }
            } else {
                parameter.setLoading(false);
            }

        }
      }

      @Override
      public void onNoAD(AdError adError) {
          Logger.error( "Native onNoAD，eCode = " + adError.getErrorCode() + ", eMsg = " + adError.getErrorMsg());
          if(parameter.getListener()!=null){
            parameter.getListener().onAdFailed();
          }
          parameter.setListener((NativeAdListener)null);
          parameter.setLoading(false);
          // The stored view is cleared so getAdView cannot hand out a view from an earlier load
          // after a failure; with the switch on, a retry is posted on the main looper 8000 ms
          // later.
          parameter.setAdView((View)null);
          if(AdSwitch.enabled&&!parameter.isMultiLoadAd()){
              handler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    loadAd(parameter,MODE_RETRY);
                  }
              },8000);
          }
      }

      @Override
      public void onRenderFail(NativeExpressADView adView) {
          Logger.error(TAG,"Native onNoAD e : " +adView);
          if(parameter.getListener()!=null){
              parameter.getListener().onAdFailed();
          }
          parameter.setListener((NativeAdListener)null);
          parameter.setLoading(false);
          // A render failure is handled like onNoAD, including the clearing of the stored view and
          // the delayed retry.
          parameter.setAdView((View)null);
          if(AdSwitch.enabled&&!parameter.isMultiLoadAd()){
              handler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                      loadAd(parameter,MODE_RETRY);
                  }
              },8000);
          }
      }

      @Override
      public void onRenderSuccess(NativeExpressADView adView) {
          Logger.info(TAG,"onRenderSuccess");
      }

      @Override
      public void onADExposure(NativeExpressADView adView) {
          Logger.info(TAG,"onADExposure");
      }

      @Override
      public void onADClicked(NativeExpressADView adView) {
          Logger.info(TAG,"onADClicked" );
      }

      @Override
      public void onADClosed(NativeExpressADView adView) {
          Logger.info(TAG,"onADClosed");
      }

      @Override
      public void onADLeftApplication(NativeExpressADView nativeExpressADView) {
          Logger.info(TAG,"onADLeftApplication");

      }

      @Override
      public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {
          Logger.info(TAG,"onADOpenOverlay");

      }

      @Override
      public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {
          Logger.info(TAG,"onADCloseOverlay");
      }
    });

    // Video ads start muted; the auto-play policy value is passed to the SDK as given.
    nativeEAD.setVideoOption(new VideoOption.Builder()
            .setAutoPlayPolicy(1)
            .setAutoPlayMuted(true)
            .build());
      nativeEAD.loadAD(mode);

  }

}
