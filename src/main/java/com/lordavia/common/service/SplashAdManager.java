/*
 * Singleton splash-ad front over the Default platform's SplashAdService, with a random variant and
 * a helper that hosts the ad inside a menu item's action view. Without a delegate, the failure is
 * reported through listener.onAdFailed. When the random variant skips its roll, it returns
 * silently and its listener gets no callback.
 */
package com.lordavia.common.service;

import android.content.Context;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lordavia.common.MyApp;
import com.lordavia.core.service.SplashAdListener;
import com.lordavia.core.service.SplashAdService;
import com.lordavia.core.service.support.DisplayUtils;
import com.lordavia.core.service.type.AdPlatform;

import java.util.Random;

public class SplashAdManager implements SplashAdService {
    private static SplashAdManager instance;
    private SplashAdService delegate;
    private Random random;

    private SplashAdManager() {
        delegate = MyApp.getAppService().getSplashAdService(AdPlatform.Default);
        random = new Random();
    }

    public static final synchronized SplashAdManager getInstance() {
        if (instance == null) {
            instance = new SplashAdManager();
        }
        return instance;
    }

    @Override
    public void showSplashAd(ViewGroup container, SplashAdListener listener) {
        if (delegate == null) {
            if (listener != null) {
                listener.onAdFailed("no splash ad service");
            }
        } else {
            delegate.showSplashAd(container, listener);
        }
    }

    /**
     * Randomly show splash ad.
     *
     * @param container contains ad view
     * @param listener  for callbacks
     */
    public void showSplashAdRandomly(ViewGroup container, SplashAdListener listener) {
        // nextInt(3) gives 0, 1 or 2 with equal odds. Only 1 continues, so about one call in three
        // reaches the delegate or the failure callback.
        int chance = random.nextInt(3);
        if (chance != 1) return;
        if (delegate == null) {
            if (listener != null) {
                listener.onAdFailed("no splash ad service");
            }
        } else {
            delegate.showSplashAd(container, listener);
        }
    }

    public void attachAdToMenuItem(MenuItem item, Context context, SplashAdListener listener) {
        RelativeLayout rlContainer = new RelativeLayout(context);
        // A 50 by 40 dp box with 5 dp side padding; dp2px converts using the context's display
        // density.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(DisplayUtils.dp2px(context, 50), DisplayUtils.dp2px(context, 40));
        rlContainer.setPadding(DisplayUtils.dp2px(context, 5), 0, DisplayUtils.dp2px(context, 5), 0);
        rlContainer.setLayoutParams(params);
        item.setActionView(rlContainer);
        // getInstance returns this same singleton. Because the call goes through the random
        // variant, about two times in three the menu item keeps an empty container.
        getInstance().showSplashAdRandomly(rlContainer, listener);
    }
}
