/*
 * AdListener adds nothing to InterstitialAd.Listener; it is the type the interstitial services
 * accept.
 */
package com.lordavia.core.service;

/**
 * A full-screen ad. Services shown from an activity are ActivityInterstitialAdService, the others
 * SimpleInterstitialAdService.
 */
public interface InterstitialAdService {
    interface AdListener extends InterstitialAd.Listener {
    }
}
