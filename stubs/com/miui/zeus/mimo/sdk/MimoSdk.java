/*
 * Stand-in for the Xiaomi Mimo ad SDK (not rebuilt): initialising it always succeeds, offline.
 */
package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.miui.zeus.mimo.sdk.api.IMimoSdkListener;

public class MimoSdk {
    private static boolean debugOn;

    public static void setDebugOn() {
        debugOn = true;
    }

    public static void init(Context context, String appId, String appKey, String appToken, final IMimoSdkListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onSdkInitSuccess);
    }
}
