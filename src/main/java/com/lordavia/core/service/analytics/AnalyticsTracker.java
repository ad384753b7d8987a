/*
 * One eagerly created instance joins the values as "category / action / label" and writes them at
 * INFO level under tag Analytics. Nothing appears while Logger's debug mode is off.
 */
package com.lordavia.core.service.analytics;

import com.lordavia.core.service.Logger;

/**
 * Records the user's editing actions: category, action and label. They go to the log; the app
 * sends them nowhere.
 */
public class AnalyticsTracker {
    private static final AnalyticsTracker instance = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    public void track(String category, String action, String label) {
        Logger.info("Analytics", category + " / " + action + " / " + label);
    }
}
