/*
 * Holds app-wide constants: a package prefix, ad and billing identifiers, and the ad-removal
 * option whose preference key ties a purchase to ad display.
 */
package com.lordavia.common;

import com.lordavia.R;

public class AppConstants {

    public static final String appPackagePrefix = "com.lordavia";

    public static final String supportEmail = "support@vendor.example";
    public static final String sharedSecret = "YOUR_SECRET_HERE";
    public static final String serverBaseUrl = "http://coupon-server.example";
    public static final String couponUrl = serverBaseUrl + "/coupon/draw?userId=";

    public static final String adUnitIdOne = "ca-app-pub-3940256099942544/1033173712";
    public static final String adUnitIdTwo = "ca-app-pub-3940256099942544/6300978111";

    /**
     * Groups the billing product ids so the enum below takes its feature id from one place.
     */
    public static class BillingProducts {
        public static final String removeAdProductId = "function_application_remove_ad";
        public static final String testPurchaseId = "android.test.purchased";
    }

    public enum AdRemovalOption {
        /**
         * The title is read from resources when the enum class first loads, so touching
         * AdRemovalOption before MyApp.onCreate has set the context throws NullPointerException.
         */
        REMOVE_AD(BillingProducts.removeAdProductId, "KEY_IS_BUY_REMOVE_AD", MyApp.getAppContext().getResources().getString(R.string.remove_ad_forever));

        private String featureId;
        /**
         * This is the same key that MyApp.shouldShowAds reads from the PRE_DEFAULT preferences, so
         * changing one without the other breaks ad removal.
         */
        private String prefKey;
        private String title;

        AdRemovalOption(String featureId, String prefKey, String title) {
            this.featureId = featureId;
            this.prefKey = prefKey;
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public String getFeatureId() {
            return featureId;
        }

        public String getPrefKey() {
            return prefKey;
        }
    }

}
