/*
 * Stand-in for the Tuia splash ad service (not rebuilt): it shows a placeholder ad
 * (PlaceholderAdView) in the container; a tap on it is the click.
 */
package com.lordavia.ad.service.tuiaad;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import com.lordavia.ad.service.PlaceholderAdView;
import com.lordavia.core.service.SplashAdListener;
import com.lordavia.core.service.SplashAdService;

public class TuiaSplashAdService implements SplashAdService {
    public TuiaSplashAdService(Application application, String slotId) {
    }

    @Override
    public void showSplashAd(ViewGroup container, final SplashAdListener listener) {
        View ad = new PlaceholderAdView(container.getContext(), "AD");
        ad.setOnClickListener(v -> {
            if (listener != null) listener.onAdClicked();
        });
        container.addView(ad);
        if (listener != null) listener.onAdShown();
    }
}
