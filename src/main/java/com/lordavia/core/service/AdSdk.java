/*
 * A global ads switch, read with isAdsEnabled and set with setAdsEnabled.
 */
package com.lordavia.core.service;

public interface AdSdk {
    boolean isAdsEnabled();

    void setAdsEnabled(boolean enabled);
}
