/*
 * Loading ahead of use: preload starts with an international flag, and isReady reports the
 * outcome.
 */
package com.lordavia.core.service;

public interface AdPreloadService {
    void preload(boolean isInternational);

    boolean isReady();
}
