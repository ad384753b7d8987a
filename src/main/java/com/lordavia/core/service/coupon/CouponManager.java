/*
 * A process-wide singleton, created lazily by the first getInstance. init stores the context,
 * preferences name, code key, server address and item list, and a later call replaces all of them.
 * Every field stays null until init runs.
 */
package com.lordavia.core.service.coupon;

import android.content.Context;

import com.lordavia.core.service.items.BaseItem;

import java.util.List;

/**
 * Holds the coupon list and where its state is kept: the preferences file, the key of the coupon
 * code and the coupon server's address.
 */
public class CouponManager {
    private static CouponManager instance;
    private Context context;
    private String prefName;
    private String codeKey;
    private String serverUrl;
    private List<BaseItem> items;

    /**
     * synchronized, so threads calling at the same time share one instance.
     */
    public static synchronized CouponManager getInstance() {
        if (instance == null) {
            instance = new CouponManager();
        }
        return instance;
    }

    public void init(Context context, String prefName, String codeKey, String serverUrl, List<BaseItem> items) {
        this.context = context;
        this.prefName = prefName;
        this.codeKey = codeKey;
        this.serverUrl = serverUrl;
        this.items = items;
    }
}
