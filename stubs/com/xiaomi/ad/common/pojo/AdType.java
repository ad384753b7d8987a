/*
 * Stand-in for the Xiaomi Mimo ad SDK (not rebuilt): the ad kinds the app asks for.
 */
package com.xiaomi.ad.common.pojo;

public enum AdType {
    AD_BANNER, AD_INTERSTITIAL, AD_REWARDED_VIDEO, AD_SPLASH, AD_STANDARD_NEWSFEED, AD_STIMULATE_DOWNLOAD
}
