/*
 * A compile-time debug switch and a check for API level 11 (Honeycomb) or later.
 */
package com.lordavia.lru;

import android.os.Build;

public class Compat {
    public static final boolean DEBUG = false;

    /**
     * From Honeycomb on, bitmaps live on the heap and need no reference counting.
     */
    public static boolean isNewApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
