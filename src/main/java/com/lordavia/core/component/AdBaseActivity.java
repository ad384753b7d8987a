/*
 * Base activity that, on each start, may show an interstitial ad when the app has just come to the
 * foreground, and after an interrupted popup schedules the rating dialog 1.5 seconds later.
 * onStart works on the shared flags of AdBaseApplication right after super.onStart, when the
 * application's tracker has already updated them. onStop turns a still-pending popup into a
 * delayed one and drops the scheduled PopupTask. A ResumeChecker records when the app was hidden;
 * the default TimeResumeChecker compares the time away with RESUME_TIMEOUT_MS.
 */
package com.lordavia.core.component;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.lordavia.ad.ActivityAdCallback;
import com.lordavia.ad.AdManager;
import com.lordavia.core.AdBaseApplication;
import com.lordavia.core.rate.RateDialogHelper;

import java.lang.ref.WeakReference;

/**
 * AdBaseActivity
 * 启动广告展示
 */
public abstract class AdBaseActivity extends AppCompatActivity implements ActivityAdCallback {
    static final String TAG = "AdBaseActivity";
    public static final int SHORT_DELAY_MS = 5 * 1000;
    public static final int LONG_DELAY_MS = 20 * 1000;
    /**
     * Time the app may stay hidden before TimeResumeChecker reports a timeout: 20 000 ms.
     */
    public static final int RESUME_TIMEOUT_MS = 20 * 1000;
    private ResumeChecker resumeChecker =
            new AdBaseActivity.TimeResumeChecker();
    /**
     * The single task currently posted, kept so a later start or a stop can remove it from the
     * handler before it runs.
     */
    private PopupTask pendingPopupTask;
    /**
     * Bound to the main looper, so PopupTask runs on the UI thread, where the dialog can be shown.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One-shot flag: the next onStart reads it and then sets it back to false.
     */
    private boolean skipCheck = false;

    @Deprecated
    public void bindApplication(AdBaseApplication application) {
    }


    /**
     * Shows nothing despite its name: it only resets the resume timer when the checker reports a
     * timeout, and onStart resets the timer right after in either case.
     */
    private void popupIfResumeTimedOut(AdBaseApplication application) {
        if (resumeChecker != null) {
            if (resumeChecker.isTimedOut()) {
                resetResumeTimer();
            }
        }
    }

    /**
     * Runs from PopupTask 1.5 s after onStart; if an AdBaseActivity stopped in between while a
     * popup was pending, delayPopup has cleared pendingPopup and no dialog appears.
     */
    private void tryShowPopup() {

        AdBaseApplication application = (AdBaseApplication) getApplication();
        if (!application.hasPendingPopup()) {
            logEvent("show RateDialog or show interstitial Ad canceled because activity stopped ");
            return;
        }
        showRateDialog();

    }


    @Override
    @Deprecated
    public void onAdCallback() {
    }

    @Deprecated
    public void refreshAds() {
    }

    /**
     * Makes the next onStart skip the interstitial and reset the popup state, the same as a
     * returned activity result.
     */
    public void markSkipCheck() {
        skipCheck = true;
    }

    protected RelativeLayout getAdContainer() {
        return null;
    }


    protected void resetResumeTimer() {
        if (resumeChecker != null) {
            resumeChecker.reset();
        }
    }


    /**
     * 加载插屏广告
     */
    public void loadInterstitialAd() {
        AdManager.getInstance().loadInterstitialAd(this);
    }

    /**
     * 手动弹出评价提示框
     */
    public void showRateDialog() {
        // The reference handed to the helper is weak, so it alone does not keep this activity
        // alive.
        RateDialogHelper.show(new WeakReference<Activity>(this));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        skipCheck = true;
        //Activity返回时跳过广告加载
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without AdBaseApplication there are no shared flags, so all ad and popup logic is
        // skipped.
        if (false == (getApplication() instanceof AdBaseApplication)) {
            return;
        }

        AdBaseApplication application = (AdBaseApplication) getApplication();
        // The tracker sets the flag during super.onStart when the app comes back from the
        // background. Must be read before clearForeground below, which clears the value for the
        // next start.
        boolean isEntryBackground = application.isInForeground();
        // Every start marks a popup as pending; the skip branch below clears it again, and onStop
        // postpones it if the activity stops first.
        application.requestPopup();
        // Read before the branches below, since the skip branch resets it.
        boolean wasRateDelayed = application.isRateDelayed();

        // All three conditions must hold. Example: opening a second activity inside the app moves
        // the count from 1 to 2 without setting the flag, so no ad.
        if (!skipCheck && isEntryBackground && application.isConfigLoaded()) {
            AdManager.getInstance().showInterstitialAd(this, null);
        }

        // Cleared so that later starts in the same foreground session don't show the ad again.
        application.clearForeground();
        //清除后台标志

        if (skipCheck) {
            application.resetPopupState();
            if (resumeChecker != null) {resumeChecker.reset();}

        } else if (wasRateDelayed) {
            popupIfResumeTimedOut(application);

            if (resumeChecker != null) {
                resumeChecker.reset();
            }
            logEvent("planB try to delay popup rate or ad "
            );
            // Replacing an earlier task keeps at most one PopupTask queued for this activity.
            if (null != pendingPopupTask) {
                handler.removeCallbacks(pendingPopupTask);
            }
            pendingPopupTask = new PopupTask();
            // If onStop runs within these 1500 ms it removes the task before it fires.
            handler.postDelayed(pendingPopupTask, 1500);
        }
        // Consumed here, so one request skips exactly one start.
        skipCheck = false;


    }

    @Override
    protected void onStop() {
        super.onStop();
        if (false == (getApplication() instanceof AdBaseApplication)) {
            return;
        }

        AdBaseApplication application = (AdBaseApplication) getApplication();
        // Still pending at stop (set on every start unless the skip branch cleared it), the popup
        // is moved to rateDelayed for the next start and this activity's queued task is dropped.
        if (application.hasPendingPopup()) {
            logEvent("planB last topMostActivityStopped try to reset delay runnable");
            AdBaseApplication adBaseApplication = (AdBaseApplication) AdBaseActivity.this.getApplication();
            adBaseApplication.delayPopup();
            if (null != pendingPopupTask) {
                handler.removeCallbacks(pendingPopupTask);
                pendingPopupTask = null;
            }
        }

        // The tracker has already updated the flag during super.onStop, so the hidden time is
        // recorded only when the last visible activity stops.
        if (resumeChecker != null && application.isTopActivityStopped()) {
            logEvent(" resumeChecker.onHidden() isEntryBackground:" + application.isTopActivityStopped());
            resumeChecker.onHidden();
        }
    }

    public void setResumeChecker(ResumeChecker resumeChecker) {
        this.resumeChecker = resumeChecker;
    }

    private void logEvent(String msg) {
    }


    private final class PopupTask implements Runnable {

        @Override
        public void run() {
            if (getApplication() != null &&
                    (getApplication() instanceof AdBaseApplication)) {
                tryShowPopup();
            }
        }
    }


    public interface ResumeChecker {

        void reset();

        boolean isTimedOut();

        void onHidden();
    }

    private class TimeResumeChecker implements AdBaseActivity.ResumeChecker {
        /**
         * 0 means not hidden since the last reset.
         */
        private long lastHiddenAt;

        private TimeResumeChecker() {
        }

        public void reset() {
            lastHiddenAt = 0L;
        }

        /**
         * Example: hidden at 100 000 ms and checked at 125 000 ms gives 25 000 > 20 000, so true;
         * checked at 110 000 ms gives false and moves lastHiddenAt to 110 000, so the next check
         * measures from there. Exactly 20 000 ms is not a timeout.
         */
        public boolean isTimedOut() {
            if (lastHiddenAt == 0L) {
                return false;
            } else {
                long current = System.currentTimeMillis();
                long elapsed = current - lastHiddenAt;
                if (elapsed > RESUME_TIMEOUT_MS) {
                    return true;
                } else {
                    lastHiddenAt = current;
                    return false;
                }
            }
        }

        public void onHidden() {
            lastHiddenAt = System.currentTimeMillis();
        }
    }


    /**
     * Never reports a timeout and ignores reset and onHidden.
     */
    private class NoOpResumeChecker implements ResumeChecker {
        public void reset() {
        }

        public boolean isTimedOut() {
            return false;
        }

        public void onHidden() {
        }
    }
}
