/*
 * Singleton popup-ad front over the Default platform's PopupAdService. A missing delegate is
 * reported through listener.onAdFailed. An AppCrawler delegate gets the Activity behind the
 * container plus an AppInfo built from the app_name and app_desc strings; any other delegate gets
 * the container itself.
 */
package com.lordavia.common.service;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.ViewGroup;

import com.lordavia.R;
import com.lordavia.common.MyApp;
import com.lordavia.core.service.PopupAdService;
import com.lordavia.core.service.model.AppInfo;
import com.lordavia.core.service.support.AppCrawler;
import com.lordavia.core.service.type.AdPlatform;

/**
 * Popup ad getter class.
 */

public class PopupAdManager implements PopupAdService {
    private static PopupAdManager instance;

    private PopupAdService delegate;

    private PopupAdManager() {
        delegate = MyApp.getAppService().getPopupAdService(AdPlatform.Default);
    }

    public static final synchronized PopupAdManager getInstance() {
        if (instance == null) {
            instance = new PopupAdManager();
        }
        return instance;
    }

    @Override
    public void showPopupAd(ViewGroup container, PopupAdService.Listener listener) {
        if (delegate == null) {
            if (listener != null) {
                listener.onAdFailed("no splash ad service");
            }
        } else if (delegate instanceof AppCrawler) {
            // The AppInfo is built only on the AppCrawler path, from the container's context
            // resources.
            AppInfo launchExtra = new AppInfo(container.getContext().getString(R.string.app_name), container.getContext().getString(R.string.app_desc));
            ((AppCrawler) delegate).showPopupAdForActivity(findActivity(container.getContext()), listener, launchExtra);
        } else {
            delegate.showPopupAd(container, listener);
        }
    }

    /**
     * Unwraps ContextWrapper layers until an Activity appears. For example, a ContextThemeWrapper
     * around an Activity yields that Activity after one getBaseContext step. The application
     * context, or any context that is not a wrapper, gives null.
     */
    private Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
