/*
 * Lazily creates one shared instance with two ImageWorkers, each over its own DiskCache in a
 * separate cache folder ("thumbs" and "icons"). The two sizes passed are 160x120 and 64x64. The
 * caches are made directly, not through getInstance, so they live as long as the process and not
 * as long as one activity. Each CacheParams takes an eighth of the heap, so together the memory
 * levels may hold up to a quarter.
 */
package com.lordavia.shortvideoeditor;

import com.lordavia.common.MyApp;
import com.lordavia.lru.DiskCache;
import com.lordavia.shortvideoeditor.image.ImageWorker;

/**
 * The editor's app-wide image loaders: list thumbnails and the smaller clip icons, each over its
 * own memory and disk cache.
 */
public class ShortVideoApp {
    private static ShortVideoApp instance;
    private final ImageWorker imageLoader;
    private final ImageWorker iconCache;

    private ShortVideoApp() {
        imageLoader = createWorker("thumbs", 160, 120);
        iconCache = createWorker("icons", 64, 64);
    }

    /**
     * synchronized so two threads asking at the same time get one instance.
     */
    public static synchronized ShortVideoApp getInstance() {
        if (instance == null) {
            instance = new ShortVideoApp();
        }
        return instance;
    }

    private static ImageWorker createWorker(String cacheDirName, int width, int height) {
        ImageWorker worker = new ImageWorker(MyApp.getAppContext(), width, height);
        worker.setImageCache(new DiskCache(new DiskCache.CacheParams(MyApp.getAppContext(), cacheDirName)));
        return worker;
    }

    public ImageWorker getImageLoader() {
        return imageLoader;
    }

    public ImageWorker getIconCache() {
        return iconCache;
    }
}
