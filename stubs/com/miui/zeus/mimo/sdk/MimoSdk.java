/*
 * Stand-in for the Xiaomi Mimo ad SDK (not rebuilt): initialising it always succeeds, offline.
 */
package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.miui.zeus.mimo.sdk.api.IMimoSdkListener;

public class MimoSdk {
    /**
     * The stand-in has no SDK log to turn on.
     */
    public static void setDebugOn() {
    }

    public static void init(Context context, String appId, String appKey, String appToken, final IMimoSdkListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onSdkInitSuccess);
    }
}
