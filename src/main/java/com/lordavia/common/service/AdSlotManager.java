/*
 * Process-wide front for native ads that picks one of two NativeAdService delegates by slot type
 * and checks opt-out flags before handing out views. Slot types TYPE_FACEBOOK_ALL and
 * TYPE_FACEBOOK_SMALL go to the AdPlatform.Facebook delegate, and every other type goes to the
 * Default one. A missing delegate turns the call into a no-op or a null view. The static AdSlot
 * fields are shared slot handles that AdConfigurator fills and that callers pass back into
 * getAdView or loadAdView.
 */
package com.lordavia.common.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.lordavia.common.MyApp;
import com.lordavia.core.service.NativeAdService;
import com.lordavia.core.service.model.AdSlot;
import com.lordavia.core.service.type.AdPlatform;

/**
 * Native ADs with view displayed.
 */

public class AdSlotManager implements NativeAdService {

    /**
     * These handles stay null until assigned. getAdView and loadAdView return early on a null
     * slot, so reading an unassigned handle yields no ad instead of an error.
     */
    public static AdSlot primarySlot;

    public static AdSlot smallPicSlot;

    public static AdSlot secondarySmallPicSlot;

    public static AdSlot bigPicSlot;

    /**
     * Not affected by the no-ad period.
     */
    public static AdSlot exemptSlot;

    public static AdSlot fallbackSlot;

    public static AdSlot smallPicSlotA;

    public static AdSlot bigPicSlotB;

    private static AdSlotManager instance;
    private NativeAdService defaultDelegate;
    private NativeAdService facebookDelegate;

    /**
     * Both delegates are looked up once, on the first getInstance. If either lookup returns null,
     * that branch stays disabled for the life of the process.
     */
    private AdSlotManager() {
        defaultDelegate = MyApp.getAppService().getNativeAdService(AdPlatform.Default);
        facebookDelegate = MyApp.getAppService().getNativeAdService(AdPlatform.Facebook);
    }

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static final synchronized AdSlotManager getInstance() {
        if (instance == null) {
            instance = new AdSlotManager();
        }
        return instance;
    }

    @Override
    public void registerSlot(AdSlot adSlot) {
        // Registration applies no opt-out checks, so slots are registered even after ad removal
        // was bought.
        if (adSlot.getType() == AdSlot.Type.TYPE_FACEBOOK_ALL || adSlot.getType() == AdSlot.Type.TYPE_FACEBOOK_SMALL) {
            if (facebookDelegate != null) {
                facebookDelegate.registerSlot(adSlot);
            }
        } else {
            if (defaultDelegate != null) {
                defaultDelegate.registerSlot(adSlot);
            }
        }
    }

    @Override
    public void loadSlot(AdSlot adSlot) {
        if (adSlot.getType() == AdSlot.Type.TYPE_FACEBOOK_ALL || adSlot.getType() == AdSlot.Type.TYPE_FACEBOOK_SMALL) {
            if (facebookDelegate != null) {
                facebookDelegate.loadSlot(adSlot);
            }
        } else {
            if (defaultDelegate != null) {
                defaultDelegate.loadSlot(adSlot);
            }
        }
    }

    @Override
    public View getAdView(AdSlot adSlot, NativeAdService.AdViewCallback listener) {
        if (adSlot == null) {
            return null;
        }
        SharedPreferences prefs = MyApp.getAppContext().getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);

        // The purchase flag is checked first and overrides everything, including exemptSlot.
        boolean isRemovedAd = prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false);
        if (isRemovedAd) {
            // ad disabled

            return null;
        }
        if (exemptSlot == adSlot) {
            // exempt from the no ad duration
        } else {
            // KEY_NO_AD_EXPIRE is an epoch-millisecond deadline, and -1 (also the default when the
            // key is absent) means no period. For a stored 1000000: at time 999000 the method
            // returns null; at 1000000 or later ads resume, because the comparison is strict.
            long noDuration = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
            if (noDuration != -1 && (System.currentTimeMillis() < noDuration)) {
                // in no ad duration
                return null;
            }
        }

        if (adSlot.getType() == AdSlot.Type.TYPE_FACEBOOK_ALL || adSlot.getType() == AdSlot.Type.TYPE_FACEBOOK_SMALL) {
            if (facebookDelegate != null) {
                return facebookDelegate.getAdView(adSlot, listener);
            }
        } else {
            if (defaultDelegate != null) {
                return defaultDelegate.getAdView(adSlot, listener);
            }
        }
        // Reached only when the delegate for the slot's type is null.
        return null;
    }

    @Override
    public void loadAdView(AdSlot adSlot, NativeAdService.AdViewCallback listener, int duration) {
        // Applies the same checks as getAdView. When a check blocks the load, this method never
        // invokes the listener.
        if (adSlot == null) {
            return;
        }

        SharedPreferences prefs = MyApp.getAppContext().getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);

        boolean isRemovedAd = prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false);
        if (isRemovedAd) {
            // ad disabled
            return;
        }

        if (exemptSlot == adSlot) {
            // exempt from the no ad duration
        } else {
            long noDuration = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
            if (noDuration != -1 && (System.currentTimeMillis() < noDuration)) {
                // in no ad duration
                return;
            }
        }
        if (adSlot.getType() == AdSlot.Type.TYPE_FACEBOOK_ALL || adSlot.getType() == AdSlot.Type.TYPE_FACEBOOK_SMALL) {
            if (facebookDelegate != null) {
                facebookDelegate.loadAdView(adSlot, listener, duration);
            }
        } else {
            if (defaultDelegate != null) {
                defaultDelegate.loadAdView(adSlot, listener, duration);
            }
        }
    }
}
