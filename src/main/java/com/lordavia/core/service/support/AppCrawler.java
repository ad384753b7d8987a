/*
 * The single call takes the activity that hosts the popup, the listener that hears how it went,
 * and the AppInfo of the app being advertised.
 */
package com.lordavia.core.service.support;

import android.app.Activity;

import com.lordavia.core.service.PopupAdService;
import com.lordavia.core.service.model.AppInfo;

/**
 * A popup service that shows its ad over a whole activity, told which app it advertises in.
 */
public interface AppCrawler {
    void showPopupAdForActivity(Activity activity, PopupAdService.Listener listener, AppInfo appInfo);
}
