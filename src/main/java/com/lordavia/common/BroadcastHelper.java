/*
 * Wraps the local broadcast manager for in-process app events. Each event has an action string
 * built from the package name, a send method that fires an empty intent with that action, and a
 * register method that filters for it. Every call goes through the application context from MyApp,
 * so the class must not be loaded before MyApp.onCreate.
 */
package com.lordavia.common;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BroadcastHelper {
    /**
     * Evaluated when the class loads; getAppContext is null before MyApp.onCreate, which would
     * make this throw NullPointerException.
     */
    public static final String packageName = MyApp.getAppContext().getPackageName();

    /**
     * The package prefix keeps actions distinct between apps; for example, package a.b gives
     * a.b.COMMENTED.
     */
    public static final String commentedAction = packageName + ".COMMENTED";
    public static final String deleteVideoAction = packageName + ".DELETE_VIDEO";
    public static final String removeAdAction = packageName + ".ACTION_REMOVE_AD";

    public static void sendLocalBroadcast(Intent intent) {
        // Local broadcasts stay inside this process and reach only receivers registered with the
        // same manager, such as those added through registerReceiver here.
        LocalBroadcastManager.getInstance(MyApp.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Every receiver registered here must be removed with unregisterReceiver, or the manager
     * keeps a reference to it.
     */
    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        LocalBroadcastManager.getInstance(MyApp.getAppContext()).registerReceiver(receiver, intentFilter);
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(MyApp.getAppContext()).unregisterReceiver(receiver);
    }

    public static void registerCommentedReceiver(BroadcastReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter(commentedAction);
        registerReceiver(receiver, intentFilter);
    }

    /**
     * The intent carries only the action, so receivers learn that the event happened but get no
     * extra data.
     */
    public static void sendCommentedBroadcast() {
        Intent intent = new Intent();
        intent.setAction(commentedAction);
        sendLocalBroadcast(intent);
    }

    public static void registerDeleteVideoReceiver(BroadcastReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter(deleteVideoAction);
        registerReceiver(receiver, intentFilter);
    }

    public static void sendDeleteVideoBroadcast() {
        Intent intent = new Intent();
        intent.setAction(deleteVideoAction);
        sendLocalBroadcast(intent);
    }

    public static void sendRemoveAdBroadcast() {
        Intent intent = new Intent();
        intent.setAction(removeAdAction);
        sendLocalBroadcast(intent);
    }

    public static void registerRemoveAdReceiver(BroadcastReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter(removeAdAction);
        registerReceiver(receiver, intentFilter);
    }

}
