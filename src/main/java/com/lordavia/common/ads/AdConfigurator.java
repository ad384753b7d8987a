/*
 * Supplies the concrete ad services and native slots that the AdServiceFactory base class hands
 * out, using fixed SDK ids and slot keys held in constants. initAdServices starts the Mimo SDK and
 * fills the inherited service fields. initNativeAdSlots then builds AdSlot objects, publishes them
 * in AdSlotManager's static fields and registers each one with nativeAdService. Because
 * initNativeAdSlots reads nativeAdService, initAdServices must run before it.
 */
package com.lordavia.common.ads;

import android.app.Application;

import com.lordavia.ad.service.tencent.TencentAdService;
import com.lordavia.ad.service.tuiaad.TuiaPopupAdService;
import com.lordavia.ad.service.tuiaad.TuiaSplashAdService;
import com.lordavia.ad.service.xiaomi.MimoBannerAdFactory;
import com.lordavia.ad.service.xiaomi.MimoNativeAdService;
import com.lordavia.ad.service.xiaomi.MimoSdkInitializer;
import com.lordavia.common.service.AdSlotManager;
import com.lordavia.core.service.AdServiceFactory;
import com.lordavia.core.service.model.AdSlot;

/**
 * Ad configurator. Need to setup SDK app key, slot key etc
 */

public class AdConfigurator extends AdServiceFactory {

    public static final String appKey = "YOUR_APP_KEY";
    private static final String spareKey = "YOUR_SPARE_KEY";

    /**
     * The app id and secret go to TuiaPopupAdService together with activityUrl and imageUrl; the
     * splash service gets only tuiaSlotId.
     */
    private static final String tuiaAppId = "YOUR_TUIA_APP_KEY";
    private static final String tuiaSecret = "YOUR_TUIA_APP_SECRET";

    private static final String activityUrl = "https://engine.lvehaisen.com/index/activity";
    private static final String imageUrl = "https://engine.lvehaisen.com/index/image";
    private static final String tuiaSlotId = "YOUR_TUIA_SLOT_ID";

    //小米配置

    // mimo AD sdk app id
    private static final String xiaomiAppId = "YOUR_XIAOMI_APP_ID";


    //腾讯配置

    // tencent AD sdk ids
    private static final String tencentAppId = "YOUR_TENCENT_APP_ID";
    private static final String tencentPosId = "YOUR_TENCENT_POS_ID";


    private static final String tokenKey="YOUR_TOKEN_KEY";
    private static final String smallPicKeyA = "YOUR_SMALL_PIC_SLOT_ID_A";
    private static final String smallPicKeyB = "YOUR_SMALL_PIC_SLOT_ID_B";
    private static final String smallPicKeyC = "YOUR_SMALL_PIC_SLOT_ID_C";

    private static final String bigPicKeyA = "YOUR_BIG_PIC_SLOT_ID_A";
    private static final String bigPicKeyB = "YOUR_BIG_PIC_SLOT_ID_B";

    /**
     * The base class keeps the Application; initAdServices reads it back through the inherited
     * application field.
     */
    public AdConfigurator(Application application) {
        super(application);
    }

    /**
     * Initialises the Mimo SDK and creates the ad services the factory hands out.
     */
    @Override
    protected void initAdServices() {
        // The initializer object is not kept, because constructing it is what sets up the SDK. It
        // comes first so the SDK is ready before the Mimo banner and native services below are
        // built.
        new MimoSdkInitializer(application, xiaomiAppId, false);
        bannerAdService = new MimoBannerAdFactory(false, application);
        nativeAdService = new MimoNativeAdService(false, application);
        tencentAdService = new TencentAdService(tencentAppId, tencentPosId);
        popupAdService=new TuiaPopupAdService(application,tuiaAppId,tuiaSecret,activityUrl,imageUrl,false);
        splashAdService=new TuiaSplashAdService(application,tuiaSlotId);
    }

    @Override
    protected void initNativeAdSlots() {
        // Each slot is created, stored in the AdSlotManager static field that screens read it
        // from, and registered with nativeAdService. Only the first three slots are marked for
        // preload.
        AdSlotManager.bigPicSlot = new AdSlot(bigPicKeyA, AdSlot.Type.TYPE_XIAOMI_BIG_PIC);
        AdSlotManager.bigPicSlot.setPreload(true);
        nativeAdService.registerSlot(AdSlotManager.bigPicSlot);
        // The key pairing is not alphabetical: smallPicSlot uses key B, secondarySmallPicSlot uses
        // key C and smallPicSlotA uses key A.
        AdSlotManager.smallPicSlot = new AdSlot(smallPicKeyB, AdSlot.Type.TYPE_XIAOMI_SMALL_PIC);
        AdSlotManager.smallPicSlot.setPreload(true);
        nativeAdService.registerSlot(AdSlotManager.smallPicSlot);
        AdSlotManager.secondarySmallPicSlot = new AdSlot(smallPicKeyC, AdSlot.Type.TYPE_XIAOMI_SMALL_PIC);
        AdSlotManager.secondarySmallPicSlot.setPreload(true);
        nativeAdService.registerSlot(AdSlotManager.secondarySmallPicSlot);
        AdSlotManager.smallPicSlotA = new AdSlot(smallPicKeyA, AdSlot.Type.TYPE_XIAOMI_SMALL_PIC);
        nativeAdService.registerSlot(AdSlotManager.smallPicSlotA);
        // fallbackSlot is the same object as smallPicSlotA, not a separate slot.
        // AdSlotManager.primarySlot and exemptSlot are not assigned here.
        AdSlotManager.fallbackSlot = AdSlotManager.smallPicSlotA;
        AdSlotManager.bigPicSlotB = new AdSlot(bigPicKeyB, AdSlot.Type.TYPE_XIAOMI_BIG_PIC);
        nativeAdService.registerSlot(AdSlotManager.bigPicSlotB);
    }
}
