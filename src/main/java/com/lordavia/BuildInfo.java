/*
 * Holds fixed build constants: a release build with debugging off, the channel, the version code
 * and name, a flavor suffix, and two further package names.
 */
package com.lordavia;

public final class BuildInfo {
    public static final boolean DEBUG = false;

    public static final String CN_PACKAGE_NAME = "com.lordavia.shortvideomaker.cn";

    public static final String BUILD_TYPE = "release";

    public static final String CHANNEL = "mi";

    public static final int VERSION_CODE = 13;

    public static final String VERSION_NAME = "1.0.8";

    public static final String FLAVOR_SUFFIX = "";

    public static final String PRO_PACKAGE_NAME = "com.lordavia.shortvideomaker.pro";
}
