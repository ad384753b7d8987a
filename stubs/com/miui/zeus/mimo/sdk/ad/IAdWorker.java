/*
 * Stand-in for the Xiaomi Mimo ad SDK (not rebuilt).
 */
package com.miui.zeus.mimo.sdk.ad;

import android.view.View;

/**
 * Every method declares Exception, so callers must handle it.
 */
public interface IAdWorker {
    void load(String placementId) throws Exception;

    void load(String placementId, int count) throws Exception;

    void loadAndShow(String placementId) throws Exception;

    View updateAdView(View convertView, int index) throws Exception;

    boolean isReady() throws Exception;

    void show() throws Exception;

    void recycle() throws Exception;
}
