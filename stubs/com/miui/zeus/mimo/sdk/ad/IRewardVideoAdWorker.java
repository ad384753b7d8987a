/*
 * Stand-in for the Xiaomi Mimo ad SDK (not rebuilt).
 */
package com.miui.zeus.mimo.sdk.ad;

import com.miui.zeus.mimo.sdk.listener.MimoRewardVideoListener;

public interface IRewardVideoAdWorker {
    void setListener(MimoRewardVideoListener listener);

    void load() throws Exception;

    void show() throws Exception;

    void recycle() throws Exception;
}
