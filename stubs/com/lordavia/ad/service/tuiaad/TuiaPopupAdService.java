/*
 * Stand-in for the Tuia popup ad service (not rebuilt): it shows a placeholder ad
 * (PlaceholderAdView) over the container, or over the whole activity, and loads nothing.
 */
package com.lordavia.ad.service.tuiaad;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;

import com.lordavia.ad.service.PlaceholderAdView;
import com.lordavia.core.service.PopupAdService;
import com.lordavia.core.service.model.AppInfo;
import com.lordavia.core.service.support.AppCrawler;

public class TuiaPopupAdService implements PopupAdService, AppCrawler {
    public TuiaPopupAdService(Application application, String appId, String secret, String activityUrl, String imageUrl, boolean debug) {
    }

    @Override
    public void showPopupAd(ViewGroup container, Listener listener) {
        container.addView(new PlaceholderAdView(container.getContext(), "AD"));
        if (listener != null) listener.onAdShown();
    }

    @Override
    public void showPopupAdForActivity(Activity activity, Listener listener, AppInfo appInfo) {
        if (activity == null) {
            if (listener != null) listener.onAdFailed("no activity");
            return;
        }
        showPopupAd((ViewGroup) activity.findViewById(android.R.id.content), listener);
    }
}
