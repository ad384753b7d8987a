/*
 * One shared instance that hands every task straight to MyApp's executor, with no queueing or
 * error handling of its own.
 */
package com.lordavia.core.service.task;

import com.lordavia.common.MyApp;

/**
 * Runs the app's background work on MyApp's thread pool.
 */
public class EventRegistry {
    private static final EventRegistry instance = new EventRegistry();

    public static EventRegistry getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        MyApp.getExecutor().execute(task);
    }
}
