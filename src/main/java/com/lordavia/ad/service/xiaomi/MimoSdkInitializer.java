/*
 * Starts the Mimo SDK with the given app id each time an instance is constructed, and turns on SDK
 * logging in debug mode. It also holds adsEnabled, a static flag that the interstitial and native
 * services read to decide whether to load eagerly and to retry failures on a timer.
 */
package com.lordavia.ad.service.xiaomi;

import android.app.Application;

import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.mimo.sdk.api.IMimoSdkListener;
import com.lordavia.core.service.AdSdk;
import com.lordavia.core.service.Logger;

public class MimoSdkInitializer implements AdSdk {
    public static boolean adsEnabled;

    public MimoSdkInitializer(Application application, final String appId,Boolean debugMode) {
        if (debugMode){
            //设置log开关
            MimoSdk.setDebugOn();
        }
        MimoSdk.init(application, appId, "fake_app_key", "fake_app_token",new IMimoSdkListener() {
            @Override
            public void onSdkInitSuccess() {
            Logger.debug("onSdkInitSuccess");
            }

            @Override
            public void onSdkInitFailed() {
                Logger.error("onSdkInitFailed");
            }
        });
    }


    @Override
    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    @Override
    public void setAdsEnabled(boolean enabled) {
        // Static, so the last value set applies across all instances and every service that reads
        // it.
        adsEnabled = enabled;
    }
}
