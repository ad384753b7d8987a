/*
 * Shows a splash ad inside a given container. It finds the Activity behind the container's
 * context, creates the SDK splash ad there, and forwards the SDK's present, click, tick, dismiss
 * and failure events to the caller's listener, which may be null. If no Activity is found, it logs
 * an error and returns without telling the listener.
 */
package com.lordavia.ad.service.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.ViewGroup;

import com.lordavia.core.service.ISplashAdService;
import com.lordavia.core.service.Logger;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

public class SplashAdService implements ISplashAdService {
  private final String appId;
  private final String placementId;
  public SplashAdService(final String applicationId, final String unitId) {
    placementId = unitId;
    appId = applicationId;
  }

  /**
   * Unwraps ContextWrapper layers until an Activity appears; a context that is not a wrapper, or a
   * chain that never reaches an Activity, gives null.
   */
  private Activity findActivity(Context context) {
    while (context instanceof ContextWrapper) {
      if (context instanceof Activity) {
        return (Activity) context;
      }
      context = ((ContextWrapper) context).getBaseContext();
    }
    return null;
  }

  @Override
  public void showSplashAd(final ViewGroup container, final SplashAdListener listener) {
    Activity activity = findActivity(container.getContext());
    if (activity == null) {
      Logger.error( "当前view不再activity中");
      return;
    }
    // The SplashAD object is not stored, so the service keeps no state between calls.
    new SplashAD(activity, container, appId, placementId, new SplashADListener() {

      @Override
      public void onNoAD(AdError adError) {
        Logger.error("GDT splashAd onNoAD，eCode = " + adError.getErrorCode() + ", eMsg = " + adError.getErrorMsg());
        if(listener!=null){
          // The failure message combines the SDK's error code and message into one string.
          listener.onAdFailed("eCode = " + adError.getErrorCode() + ", eMsg = " + adError.getErrorMsg());
        }
      }

      @Override
      public void onADExposure() {
          Logger.info("onADExposure");
      }

      @Override
      public void onADPresent() {
          Logger.info("onAdPresent");
          if(listener!=null){
              listener.onAdPresent();
          }
      }

      @Override
      public void onADClicked() {
          Logger.info("onAdClick");
          if(listener!=null){
              listener.onAdClicked();
          }
      }

      @Override
      public void onADTick(long l) {
          if(listener!=null){
              // The SDK's tick value is passed through unchanged.
              listener.onAdTick(l);
          }
      }

      @Override
      public void onADDismissed() {
          Logger.info("onADDismissed");
          if(listener!=null){
            listener.onAdDismissed();
          }
      }
    });
  }
}
