/*
 * Shows a splash ad inside a container and reports to a SplashAdListener.
 */
package com.lordavia.core.service;

import android.view.ViewGroup;

public interface SplashAdService {
    void showSplashAd(ViewGroup container, SplashAdListener listener);
}
