/*
 * Events of a splash ad: shown, clicked, dismissed, or failed with a reason.
 */
package com.lordavia.core.service;

public interface SplashAdListener {
    void onAdShown();

    void onAdClicked();

    void onAdDismissed();

    void onAdFailed(String reason);
}
