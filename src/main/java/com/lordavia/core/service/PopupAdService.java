/*
 * Shows a popup ad in a container and reports either the showing or a failure reason.
 */
package com.lordavia.core.service;

import android.view.ViewGroup;

public interface PopupAdService {
    interface Listener {
        void onAdShown();

        void onAdFailed(String reason);
    }

    void showPopupAd(ViewGroup container, Listener listener);
}
