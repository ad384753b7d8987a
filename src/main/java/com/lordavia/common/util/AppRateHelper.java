/*
 * Links the app to its store page: getAppLink builds a market: uri from the package name, rateApp
 * opens it, and getAppName reads the app_name string.
 */
package com.lordavia.common.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lordavia.R;

public class AppRateHelper {
    public static String getAppName(Context context) {
        return context.getString(R.string.app_name);
    }

    /**
     * The app's page in the app store.
     */
    public static String getAppLink(Context context) {
        return "market://details?id=" + context.getPackageName();
    }

    /**
     * Opens the app's store page; nothing happens where no store is installed.
     */
    public static void rateApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getAppLink(context)));
        // Needed because the context may not be an activity, and Android will not start an
        // activity from a non-activity context without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no app store
        }
    }
}
