/*
 * Stand-in for the Xiaomi Mimo ad SDK (not rebuilt). A worker "loads" at once, on the main
 * looper, and its ads are placeholder views (PlaceholderAdView); nothing goes to the network. A
 * load without a placement id fails.
 * A click on a placeholder reports a click, and for a stimulate ad the stimulate success; a
 * rewarded video "plays" to its end when shown.
 */
package com.miui.zeus.mimo.sdk.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.lordavia.ad.service.PlaceholderAdView;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.miui.zeus.mimo.sdk.listener.MimoRewardVideoListener;
import com.xiaomi.ad.common.pojo.AdType;

/**
 * Both workers post their loads to one shared main-looper Handler, so a listener hears of a load
 * only after the calling method has returned. Worker keeps a count of loaded ads: updateAdView
 * throws for any index at or past it, show adds ad 0 to the container only when the count is
 * positive, and recycle sets it back to zero. RewardWorker.show throws unless a load has finished,
 * then fires present, start, complete and dismissed in one synchronous run.
 */
public class AdWorkerFactory {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A load without a placement id fails; true when it did.
     */
    private static boolean failsWithoutPlacement(String placementId, MimoAdListener listener) {
        if (placementId == null || placementId.isEmpty()) {
            listener.onAdFailed("no placement id");
            return true;
        }
        return false;
    }

    public static IAdWorker getAdWorker(Context context, ViewGroup container, MimoAdListener listener, AdType type) {
        return new Worker(context, container, listener, type);
    }

    public static IRewardVideoAdWorker getRewardVideoAdWorker(Context context, String placementId, AdType type) {
        return new RewardWorker(placementId);
    }

    private static class Worker implements IAdWorker {
        private final Context context;
        private final ViewGroup container;
        private final MimoAdListener listener;
        private final AdType type;
        private int loaded;

        Worker(Context context, ViewGroup container, MimoAdListener listener, AdType type) {
            this.context = context;
            this.container = container;
            this.listener = listener;
            this.type = type;
        }

        @Override
        public void load(String placementId) {
            load(placementId, 1);
        }

        @Override
        public void load(String placementId, final int count) {
            handler.post(() -> {
                if (failsWithoutPlacement(placementId, listener)) {
                    return;
                }
                loaded = count;
                listener.onAdLoaded(count);
            });
        }

        @Override
        public void loadAndShow(String placementId) {
            handler.post(() -> {
                if (failsWithoutPlacement(placementId, listener)) {
                    return;
                }
                loaded = 1;
                listener.onAdLoaded(1);
                show();
            });
        }

        @Override
        public View updateAdView(View convertView, int index) {
            if (index >= loaded) {
                throw new IndexOutOfBoundsException("no ad " + index + " of " + loaded);
            }
            View ad = new PlaceholderAdView(context, "AD " + type.name());
            ad.setOnClickListener(v -> {
                listener.onAdClick();
                if (type == AdType.AD_STIMULATE_DOWNLOAD) {
                    listener.onStimulateSuccess();
                }
            });
            return ad;
        }

        @Override
        public boolean isReady() {
            return loaded > 0;
        }

        @Override
        public void show() {
            if (container != null && loaded > 0) {
                container.addView(updateAdView(null, 0));
                listener.onAdPresent();
            }
        }

        @Override
        public void recycle() {
            loaded = 0;
        }
    }

    private static class RewardWorker implements IRewardVideoAdWorker {
        private final String placementId;
        private MimoRewardVideoListener listener;
        private boolean loaded;

        RewardWorker(String placementId) {
            this.placementId = placementId;
        }

        @Override
        public void setListener(MimoRewardVideoListener listener) {
            this.listener = listener;
        }

        @Override
        public void load() {
            handler.post(() -> {
                if (failsWithoutPlacement(placementId, listener)) {
                    return;
                }
                loaded = true;
                listener.onAdLoaded(1);
            });
        }

        @Override
        public void show() {
            if (!loaded) {
                throw new IllegalStateException("no video loaded");
            }
            loaded = false;
            listener.onAdPresent();
            listener.onVideoStart();
            listener.onVideoComplete();
            listener.onAdDismissed();
        }

        @Override
        public void recycle() {
            loaded = false;
        }
    }
}
