/*
 * Stand-in for the Xiaomi Mimo ad SDK (not rebuilt).
 */
package com.miui.zeus.mimo.sdk.api;

public interface IMimoSdkListener {
    void onSdkInitSuccess();

    void onSdkInitFailed();
}
