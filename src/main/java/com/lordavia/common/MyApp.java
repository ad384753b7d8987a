/*
 * Application subclass that sets up process-wide state when the app starts: a main-thread Handler,
 * the application context and the AppService. All three are kept in static fields that other
 * classes read through static getters. A fixed pool of worker threads is created when the class
 * loads. The channel checks compare a fixed literal against channel names, and shouldShowAds
 * combines two of them with a purchase flag in shared preferences.
 */
package com.lordavia.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.lordavia.R;
import com.lordavia.common.ads.AdConfigurator;
import com.lordavia.core.service.AppService;
import com.lordavia.core.service.Logger;
import com.lordavia.core.service.coupon.CouponManager;
import com.lordavia.core.service.items.AppItem;
import com.lordavia.core.service.items.BaseItem;
import com.lordavia.core.service.items.CouponItem;
import com.lordavia.core.service.items.GroupItem;
import com.lordavia.core.service.items.NoAdItem;
import com.lordavia.core.service.items.ThanksItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyApp extends Application {
    public static int threadCount = 4;

    public static int sessionCount = 0;

    public static int defaultMode = 1;

    /**
     * Initialized after threadCount in textual order, so the pool gets 4 threads; reassigning
     * threadCount later does not resize it.
     */
    private static ExecutorService threadPool = Executors.newFixedThreadPool(threadCount);
    /**
     * Null until onCreate runs; getAppContext, BroadcastHelper and AppConstants.AdRemovalOption
     * all depend on it.
     */
    private static Context appContext;
    private static AppService appService;
    private static Handler mainHandler;

    /**
     * Per-instance flag toggled by enableAds and disableAds; shouldShowAds does not read it.
     */
    private boolean adsEnabled = true;

    public static AppService getAppService() {
        return appService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.setDebugMode(false);
        // onCreate runs on the main thread, so this Handler binds to the main looper and
        // runOnMainThread posts there.
        mainHandler = new Handler();
        // Set before the AppService is built, so anything that service does with getAppContext
        // during construction sees a non-null context.
        appContext = this;
        appService = new AdConfigurator(this);
        checkChannel();
    }

    private void checkChannel() {
        if ("mi".contains("google") || "mi".contains("huawei_intl") || "mi".contains("oppo_intl")
                || "mi".contains("samsung_intl")) {
        }
    }

    /**
     * Builds the coupon catalogue in display order: a group of promoted apps, a free coupon, then
     * no-ad passes for one day and one week, a thanks item, and a one-month pass. It then hands
     * the list to CouponManager along with a preference file name and key.
     */
    private void buildCouponList() {

        List<BaseItem> items = new ArrayList<>();

        GroupItem master = new GroupItem(0, R.string.label_thank_you_in, 0);
        items.add(master);

        // Each AppItem follows the same pattern: the name is set both in the constructor and
        // through setName, and description, icon and the promoted app's package name follow.
        AppItem item = new AppItem(R.drawable.ic_action_achievement, R.string.app_name_music_pad, 0);
        item.setName(R.string.app_name_music_pad);
        item.setDescription(R.string.app_desc_music_pad);
        item.setIcon(R.drawable.app_electro_drum_pad);
        item.setPackageName("com.lordavia.electrodrumpad");
        master.addItem(item);
        item = new AppItem(R.drawable.ic_action_achievement, R.string.app_name_ringtone_cutter, 0);
        item.setName(R.string.app_name_ringtone_cutter);
        item.setDescription(R.string.app_desc_ringtone_cutter);
        item.setIcon(R.drawable.app_ringtone_cutter);
        item.setPackageName("com.lordavia.ringtonemaker");
        master.addItem(item);
        item = new AppItem(R.drawable.ic_action_achievement, R.string.app_name_screen_catcher, 0);
        item.setName(R.string.app_name_screen_catcher);
        item.setDescription(R.string.app_desc_screen_catcher);
        item.setIcon(R.drawable.app_screen_catcher);
        item.setPackageName("com.lordavia.screencatcher");
        master.addItem(item);
        item = new AppItem(R.drawable.ic_action_achievement, R.string.app_name_reverse_video_maker, 0);
        item.setName(R.string.app_name_reverse_video_maker);
        item.setDescription(R.string.app_desc_reverse_video_maker);
        item.setIcon(R.drawable.app_reverse_video_maker);
        item.setPackageName("com.lordavia.reversevideomaker");
        master.addItem(item);
        item = new AppItem(R.drawable.ic_action_achievement, R.string.app_name_quick_toucher, 0);
        item.setName(R.string.app_name_quick_toucher);
        item.setDescription(R.string.app_desc_quick_toucher);
        item.setIcon(R.drawable.app_quick_toucher);
        item.setPackageName("lordavia.com.quicktoucher");
        master.addItem(item);
        item = new AppItem(R.drawable.ic_action_achievement, R.string.app_name_face_warp, 0);
        item.setName(R.string.app_name_face_warp);
        item.setDescription(R.string.app_desc_face_warp);
        item.setIcon(R.drawable.app_face_warp);
        item.setPackageName("com.lordavia.facewarp");
        master.addItem(item);
        item = new AppItem(R.drawable.ic_action_achievement, R.string.app_name_maps_ruler, 0);
        item.setName(R.string.app_name_maps_ruler);
        item.setDescription(R.string.app_desc_maps_ruler);
        item.setIcon(R.drawable.app_maps_ruler);
        item.setPackageName("com.lordavia.MapRuler");
        master.addItem(item);
        item = new AppItem(R.drawable.ic_action_achievement, R.string.app_name_air_quality_world, 0);
        item.setName(R.string.app_name_air_quality_world);
        item.setDescription(R.string.app_desc_air_quality_world);
        item.setIcon(R.drawable.app_air_quality_world);
        item.setPackageName("com.lordavia.airquality");
        master.addItem(item);
        item = new AppItem(R.drawable.ic_action_achievement, R.string.app_name_video_to_mp3, 0);
        item.setName(R.string.app_name_video_to_mp3);
        item.setDescription(R.string.app_desc_video_to_mp3);
        item.setIcon(R.drawable.app_video_to_mp3);
        item.setPackageName("com.lordavia.videotomp3converter");
        master.addItem(item);
        item = new AppItem(R.drawable.ic_action_achievement, R.string.app_name_dj_mixer_player, 0);
        item.setName(R.string.app_name_dj_mixer_player);
        item.setDescription(R.string.app_desc_dj_mixer_player);
        item.setIcon(R.drawable.app_dj_mixer_player);
        item.setPackageName("com.lordavia.djmixerplayer");
        master.addItem(item);

        CouponItem check = new CouponItem(R.drawable.ic_action_achievement, R.string.label_free_coupon, 300);
        items.add(check);

        NoAdItem box = new NoAdItem(R.drawable.ic_action_achievement, R.string.label_no_ad_one_day, 20);
        // Durations are in milliseconds: 1 * 24 * 3600 * 1000 = 86,400,000 for one day.
        box.setDuration(1 * 24 * 3600 * 1000L);
        items.add(box);
        box = new NoAdItem(R.drawable.ic_action_achievement, R.string.label_no_ad_one_week, 300);
        box.setDuration(7 * 24 * 3600 * 1000L);
        items.add(box);
        ThanksItem sub = new ThanksItem(0, R.string.label_thank_you_in, 5);
        items.add(sub);
        box = new NoAdItem(R.drawable.ic_action_achievement, R.string.label_no_ad_one_month, 1000);
        // 30 * 24 * 3600 = 2,592,000 is computed in int, then the long literal widens the product
        // to 2,592,000,000 ms; an all-int product would overflow past 2,147,483,647.
        box.setDuration(30 * 24 * 3600 * 1000L);
        items.add(box);

        // This is the same preference file that shouldShowAds reads the purchase flag from.
        String prefName = "PRE_DEFAULT";
        String key = "KEY_COUPON_CODE";
        String url = "http://coupon-server.example/coupon/draw?userId=";
        CouponManager.getInstance().init(getAppContext(), prefName, key, url, items);
    }

    private String getAppName() {
        return getString(R.string.app_name);
    }

    /**
     * Each channel check below compares the fixed literal "mi" with a channel name, so with this
     * literal only isMi returns true and every other check returns false.
     */
    public static boolean isGoogleFree() {
        if ("mi".equals("google_free")) {
            return true;
        }
        return false;
    }

    public static boolean isGooglePro() {
        if ("mi".equals("google_pro")) {
            return true;
        }
        return false;
    }

    public static boolean isGoogleFreeIntl() {
        if ("mi".equals("google_free_intl")) {
            return true;
        }
        return false;
    }

    public static boolean isSamsungIntl() {
        if ("mi".equals("samsung_intl")) {
            return true;
        }
        return false;
    }

    public static boolean isHuaweiIntl() {
        if ("mi".equals("huawei_intl")) {
            return true;
        }
        return false;
    }

    public static boolean isOppoIntl() {
        if ("mi".equals("oppo_intl")) {
            return true;
        }
        return false;
    }

    public static boolean isAdHub() {
        if ("mi".equals("adHub")) {
            return true;
        }
        return false;
    }

    public static boolean isSamsung() {
        if ("mi".equals("samsung")) {
            return true;
        }
        return false;
    }

    public static boolean isHuawei() {
        if ("mi".equals("huawei")) {
            return true;
        }
        return false;
    }

    public static boolean isOppo() {
        if ("mi".equals("oppo")) {
            return true;
        }
        return false;
    }

    public static boolean isTencent() {
        if ("mi".equals("tencent")) {
            return true;
        }
        return false;
    }

    public static boolean isMi() {
        if ("mi".equals("mi")) {
            return true;
        }
        return false;
    }

    public static boolean isVivo() {
        if ("mi".equals("vivo")) {
            return true;
        }
        return false;
    }

    public static boolean isFlyme() {
        if ("mi".equals("flyme")) {
            return true;
        }
        return false;
    }

    public static boolean isLenovo() {
        if ("mi".equals("lenovo")) {
            return true;
        }
        return false;
    }

    public static boolean isUc() {
        if ("mi".equals("uc")) {
            return true;
        }
        return false;
    }

    public static boolean isSogou() {
        if ("mi".equals("sogou")) {
            return true;
        }
        return false;
    }

    public static boolean isQihoo360() {
        if ("mi".equals("qihoo360")) {
            return true;
        }
        return false;
    }

    /**
     * None of the four conditions holds for the literal "mi", so this returns false.
     */
    public static boolean isInternational() {
        return "mi".contains("google") || isSamsungIntl() || isHuaweiIntl() || isOppoIntl();
    }

    /**
     * The literal lacks the searched substring, so this returns true.
     */
    public static boolean isNotGoogle() {
        return !"mi".contains("google");
    }

    public void enableAds() {
        adsEnabled = true;
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    public void disableAds() {
        adsEnabled = false;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Tasks submitted here run off the main thread; results meant for the UI must go back through
     * runOnMainThread.
     */
    public static ExecutorService getExecutor() {
        return threadPool;
    }

    /**
     * mainHandler is null before onCreate, so a call made before then throws NullPointerException.
     */
    public static void runOnMainThread(Runnable task) {
        mainHandler.post(task);
    }

    /**
     * Ads are shown only when neither channel check matches and the remove-ad flag is unset. With
     * the current literal both checks are false, so the result rests on the preference alone,
     * whose default of false means ads are shown.
     */
    public static boolean shouldShowAds() {
        // MODE_PRIVATE is inherited from Context through Application.
        SharedPreferences sp = getAppContext().getSharedPreferences("PRE_DEFAULT", MODE_PRIVATE);
        return !isGooglePro() && !isUc() && !sp.getBoolean("KEY_IS_BUY_REMOVE_AD", false);
    }

}
