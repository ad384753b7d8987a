/*
 * Base activity whose subclasses call initBase after setContentView to prepare the page-switch ad.
 * onDestroy raises destroyed before the framework teardown, so late callbacks can see that the
 * screen is gone.
 */
package com.lordavia.common.act;

import android.app.Activity;

import com.lordavia.common.service.PageSwitchAdManager;

/**
 * Base of the screens whose panels are framework fragments. destroyed tells background work that
 * the screen is gone.
 */
public class BaseActivity extends Activity {
    protected boolean destroyed = false;

    /**
     * Call after setContentView: prepares the page-switch ad for this screen.
     */
    protected void initBase() {
        PageSwitchAdManager.getInstance().prepareAd(this);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
