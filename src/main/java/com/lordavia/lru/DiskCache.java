/*
 * A two-level bitmap cache. The memory level is an LruCache whose sizes are counted in KB. The
 * disk level holds one PNG per key, written as the key is added. The disk folder is set only by
 * initDiskCache and cleared by close or closeDisk; while it is null, every disk call does nothing
 * or returns null, and the memory level still works. getInstance keeps one cache per
 * FragmentManager in a retained fragment.
 */
package com.lordavia.lru;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.LruCache;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lordavia.core.service.util.MediaPublisher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Thumbnails in memory (an LruCache sized in KB) and on disk (one PNG per key in the cache
 * folder). The disk half is usable after initDiskCache, which runs in the background.
 */
public class DiskCache {
    private static final String TAG = "DiskCache";
    private final CacheParams cacheParams;
    private final LruCache<String, BitmapDrawable> memoryCache;
    private File diskCacheDir;

    public DiskCache(CacheParams cacheParams) {
        this.cacheParams = cacheParams;
        // memCacheSize is in KB, so sizeOf must report KB too. A 160x120 ARGB_8888 bitmap is 76800
        // bytes, which counts as 75.
        memoryCache = new LruCache<String, BitmapDrawable>(cacheParams.memCacheSize) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // The minimum of 1 makes a bitmap smaller than 1 KB still count against the limit.
                return Math.max(1, value.getBitmap().getByteCount() / 1024);
            }
        };
    }

    /**
     * One cache for the activity, kept across configuration changes in a retained fragment.
     */
    public static DiskCache getInstance(FragmentManager fragmentManager, CacheParams cacheParams) {
        // Only the first call's cacheParams are used. Later calls return the cache the fragment
        // already holds.
        RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RetainFragment();
            // The cache is stored in the fragment object at once, without waiting for the commit.
            // Allowing state loss lets this run even after the activity has saved its state.
            fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
        if (fragment.cache == null) {
            fragment.cache = new DiskCache(cacheParams);
        }
        return fragment.cache;
    }

    /**
     * Shares the object lock with fileFor, close and closeDisk, so a thread never sees the folder
     * half set.
     */
    public synchronized void initDiskCache() {
        if (diskCacheDir == null) {
            File dir = cacheParams.diskCacheDir;
            // The folder becomes the disk cache only if it exists or can be created. Otherwise
            // diskCacheDir stays null and a later call tries again.
            if (dir.isDirectory() || dir.mkdirs()) {
                diskCacheDir = dir;
            }
        }
    }

    public LruCache<String, BitmapDrawable> getMemoryCache() {
        return memoryCache;
    }

    public BitmapDrawable getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }

    public void addBitmapToCache(String key, BitmapDrawable value) {
        if (key == null || value == null) {
            return;
        }
        // The memory entry is always replaced. The file below is written only when it is missing,
        // so a new bitmap under an old key leaves the old PNG on disk.
        memoryCache.put(key, value);
        File file = fileFor(key);
        if (file != null && !file.exists()) {
            try (OutputStream out = new FileOutputStream(file)) {
                // Runs on the caller's thread. PNG is lossless, so the quality of 100 has no
                // effect.
                value.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                // A partly written file is removed, so the exists check lets a later add try
                // again.
                file.delete();
            }
        }
    }

    public Bitmap getBitmapFromDiskCache(String key) {
        File file = fileFor(key);
        if (file == null || !file.isFile()) {
            return null;
        }
        // Returns null if the file cannot be decoded. The result is not put back into the memory
        // cache.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    private synchronized File fileFor(String key) {
        if (diskCacheDir == null) {
            return null;
        }
        // Key "a" has hash 97, so its file is "61_1.png".
        return new File(diskCacheDir, Integer.toHexString(key.hashCode()) + "_" + key.length() + ".png");
    }

    /**
     * Files are written as they are added, so there is nothing left to write.
     */
    public void flush() {
    }

    /**
     * Empties both levels. The folder is recreated empty, so the disk cache stays usable.
     */
    public void clear() {
        memoryCache.evictAll();
        deleteFiles();
    }

    /**
     * Files stay on disk. initDiskCache must run again before the disk level answers.
     */
    public synchronized void close() {
        memoryCache.evictAll();
        diskCacheDir = null;
    }

    public synchronized void closeDisk() {
        diskCacheDir = null;
    }

    public void delete() {
        clear();
        close();
    }

    private synchronized void deleteFiles() {
        if (diskCacheDir != null) {
            MediaPublisher.deleteDir(diskCacheDir);
            diskCacheDir.mkdirs();
        }
    }

    public static class CacheParams {
        public int memCacheSize;
        public File diskCacheDir;

        /**
         * An eighth of the heap in memory; on disk a folder of the app's cache.
         */
        public CacheParams(Context context, String diskCacheDirectoryName) {
            // With a 256 MB heap, 268435456 / 1024 / 8 gives 32768 KB in memory.
            memCacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
            diskCacheDir = MediaPublisher.getDiskCacheDir(context, diskCacheDirectoryName);
        }
    }

    public static class RetainFragment extends Fragment {
        private DiskCache cache;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A retained fragment keeps the same instance, and so its cache field, across
            // configuration changes.
            setRetainInstance(true);
        }
    }
}
