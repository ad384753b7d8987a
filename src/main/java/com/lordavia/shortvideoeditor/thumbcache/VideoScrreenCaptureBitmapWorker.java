package com.lordavia.shortvideoeditor.thumbcache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lordavia.lru.AsyncTask;
import com.lordavia.lru.ImageCache;
import com.lordavia.lru.ManagedBitmapDrawable;
import com.lordavia.lru.Utils;
import com.lordavia.minionscore.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 实现获取视频截屏图像
 */
public class VideoScrreenCaptureBitmapWorker {
    private static final String LOG_TAG = "ImageWorker";
    private static final int DEFAULT_SIZE = 200;
    private static final int ACTION_CLEAR = 0;
    private static final int ACTION_INIT = 1;
    private static final int ACTION_FLUSH = 2;
    private static final int ACTION_CLOSE = 3;

    protected Resources resources;
    private Bitmap loadingBitmap;
    private ImageCache.CacheParams cacheParams;
    private ImageCache cache;
    private boolean exitTasksEarly = false;
    protected boolean pauseWork = false;
    /**
     * Guards pauseWork; tasks wait on it and setPauseWork and onCancelled notify on it.
     */
    final Object pauseWorkLock = new Object();

    private List<BitmapWorkerTask> pendingTasks = new ArrayList<>();

    public VideoScrreenCaptureBitmapWorker(Context context) {
        resources = context.getResources();
    }

    private static BitmapWorkerTask getAttachedTask(ImageAware imageView) {
        if (imageView != null) {
            BitmapDrawable drawable = imageView.getImageDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Returns true while the memory cache holds at most 80% of its capacity.
     */
    private boolean isMemoryCacheBelowLimit() {
        double size = cache.getMemoryCache().size();
        double maxSize = cache.getMemoryCache().maxSize();
        return !(size > maxSize * 0.8);
    }

    /**
     * Used to create a unique cache key
     */
    private String getKey(Object data, ImageAware imageView) {
        return String.valueOf(data);
    }

    /**
     * Pause any ongoing background work. This can be used as a temporary
     * measure to improve performance. For example background work could
     * be paused when a ListView or GridView is being scrolled using a
     * {@link OnScrollListener}
     *
     * @param pauseWork 状态
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (pauseWorkLock) {
            this.pauseWork = pauseWork;
            if (!this.pauseWork) {
                pauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * Requires a non-null view. Null data returns early and leaves the view's current drawable and
     * any running task untouched.
     */
    public void loadImage(ImageAware imageView) {
        BitmapDrawable value = null;

        //参数检查
        String data = imageView.getData();
        if (data == null) return;
        if (cache != null) {
            value = cache.getBitmapFromMemCache(getKey(data, imageView));
        }

        if (value != null) {
            // Bitmap found in memory cache
            imageView.setImageDrawable(value, false);
        } else if (cancelPotentialWork(data, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(data, imageView);
            // The placeholder drawable carries a weak link to the task, so getAttachedTask can
            // later find the task through the view's drawable.
            final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, loadingBitmap, task);
            imageView.setImageDrawable(asyncDrawable, false);

            task.executeOnExecutor(AsyncTask.DEFAULT_EXECUTOR, new Void[0]);
        }
    }


    /**
     * Produces the bitmap for the given data: a frame of the video for video sources, otherwise the decoded file.
     */
    private Bitmap processBitmap(Object data) {
        Logger.log("processBitmap");
        // Null or empty data yields null, so nothing is cached or shown.
        if (data == null || data.toString().isEmpty()) {
            return null;
        }
        // Any string containing this marker is read as a video frame request. Every other string
        // is decoded as a file path at full size, with no scaling.
        if (data.toString().contains("VideoUrl:")) {
            ImageAware.VideoFrameSource frameSource = ImageAware.parseVideoSource(data.toString());
            if (frameSource == null)
                return null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(frameSource.path);
                Bitmap bitmap = retriever.getFrameAtTime(frameSource.timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                // Scales and crops the frame to the requested width and height.
                // OPTIONS_RECYCLE_INPUT recycles the full-size frame, so it must not be used after
                // this call.
                return ThumbnailUtils.extractThumbnail(bitmap, frameSource.width, frameSource.height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                try {
                    // Release runs on every path. A failure here is swallowed so it cannot replace
                    // the returned bitmap or the null from the catch.
                    retriever.release();
                } catch (Exception ex) {
                    // Ignore failures while cleaning up.
                }
            }
        }
        return BitmapFactory.decodeFile(data.toString());
    }


    /**
     * The actual AsyncTask that will asynchronously process the image.
     */
    private class BitmapWorkerTask extends AsyncTask<Void, Void, BitmapDrawable> {
        private Object data;
        /**
         * Weak, so a pending task does not keep the view alive. Once the view is collected,
         * getAttachedImage returns null and the task skips its work.
         */
        private final WeakReference<ImageAware> imageReference;
        //一个比对是否同一张图片的值
        private String key;

        public BitmapWorkerTask(Object data, ImageAware imageView) {
            this.data = data;
            imageReference = new WeakReference<ImageAware>(imageView);
            key = getKey(data, imageView);
        }

        private ImageAware getAttachedImage() {
            final ImageAware imageView = imageReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getAttachedTask(imageView);
            // Identity check: a view that has since been bound to another load no longer carries
            // this task, so this returns null and the stale result is never shown.
            if (this == bitmapWorkerTask) {
                return imageView;
            }
            return null;
        }

        @Override
        protected void onPostExecute(BitmapDrawable bitmapDrawable) {
            pendingTasks.remove(this);
            // A result from a cancelled task, or one produced while exitTasksEarly is set, is not
            // shown, although doInBackground may already have cached it.
            if (isCancelled() || exitTasksEarly) {
                bitmapDrawable = null;
            }
            ImageAware imageView = getAttachedImage();
            if (bitmapDrawable != null && imageView != null) {
                setImageDrawable(imageView, bitmapDrawable);
            }
        }

        @Override
        protected BitmapDrawable doInBackground(Void... params) {
            // Must match getKey, which is also String.valueOf(data), so that loadImage's memory
            // lookup hits entries stored here.
            final String key = String.valueOf(data);
            BitmapDrawable drawable = null;
            Bitmap bitmap = null;
            // Wait here if work is paused and the task is not cancelled
            synchronized (pauseWorkLock) {
                // Both conditions are checked again after every wake-up, so a spurious or
                // interrupted wake does not let a paused task go on. A cancelled task leaves the
                // wait and returns null.
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseWorkLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // If the image cache is available and this task has not been cancelled by another thread and the ImageView that was originally bound to this task is still bound back to this task
            // and our "exit early" flag is not set then try and fetch the bitmap from the cache
            if (cache != null && !isCancelled() && getAttachedImage() != null && !exitTasksEarly) {
                bitmap = cache.getBitmap(key);
            }

            // If the bitmap was not found in the cache and this task has not been cancelled by another thread and the ImageView that was originally bound to this task is still bound back to this task
            // and our "exit early" flag is not set, then call the main process method
            if (bitmap == null && !isCancelled() && getAttachedImage() != null && !exitTasksEarly) {
                bitmap = processBitmap(data);
            }

            // If the bitmap was processed and the image cache is available, then add the processed bitmap to the cache for future use. Note we don't check if the task was cancelled
            // here, if it was, and the thread is still running, we may as well add the processed bitmap to our cache as it might be used again in the future
            if (bitmap != null) {
                if (Utils.useBitmapDrawable()) {
                    drawable = new BitmapDrawable(resources, bitmap);
                } else {
                    drawable = new ManagedBitmapDrawable(resources, bitmap);
                }

                if (cache != null) {
                    cache.addBitmapToCache(key, drawable);
                }
            }

            return drawable;
        }


        @Override
        protected void onCancelled(BitmapDrawable value) {
            super.onCancelled(value);
            pendingTasks.remove(this);

            // Wakes tasks waiting while paused. Cancelled ones leave the loop; the rest wait again
            // while pauseWork is still true.
            synchronized (pauseWorkLock) {
                pauseWorkLock.notifyAll();
            }
        }

    }

    /**
     * Called when the processing is complete and the final bitmap should be set on the ImageView.
     */
    private void setImageDrawable(ImageAware imageView, BitmapDrawable drawable) {

        imageView.setImageDrawable(drawable, true);
    }

    /**
     * A custom Drawable that will be attached to the imageView while the work is in progress. Contains a reference to the actual worker task, so that
     * it can be stopped if a new binding is required, and makes sure that only the last started worker task can bind its result.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak, so the drawable does not keep the task alive. A collected task reads as no task,
         * and cancelPotentialWork then lets a new load start.
         */
        private final WeakReference<BitmapWorkerTask> taskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            taskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return taskReference.get();
        }
    }

    /**
     * Returns true if the current work has been canceled or if there was no work in progress on this image view. Returns false if the work in progress
     * deals with the same data. The work is not stopped in that case.
     */
    public static boolean cancelPotentialWork(Object data, ImageAware imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getAttachedTask(imageView);

        if (bitmapWorkerTask != null) {
            final Object bitmapData = bitmapWorkerTask.data;
            // Different or null data cancels the running task; equal data, compared with equals,
            // keeps it running.
            if (bitmapData == null || !bitmapData.equals(data)) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same bitmap work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was cancelled
        return true;
    }

    /**
     * Cancels any pending work attached to the provided ImageView.
     */
    public static void cancelLoading(ImageAware imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getAttachedTask(imageView);
        if (bitmapWorkerTask != null) {
            bitmapWorkerTask.cancel(true);
            if (Utils.DEBUG) {
                final Object bitmapData = bitmapWorkerTask.data;

            }
        }
    }

    protected class CacheActionTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            // params[0] must be an Integer ACTION_* value; any other value does nothing, and null
            // fails on unboxing.
            switch ((Integer) params[0]) {
                case ACTION_CLEAR:
                    clearCacheInternal();
                    break;
                case ACTION_INIT:
                    initCacheInternal();
                    break;
                case ACTION_FLUSH:
                    flushCacheInternal();
                    break;
                case ACTION_CLOSE:
                    closeCacheInternal();
                    break;
            }
            return null;
        }
    }

    /**
     * Initializes the disk cache of the attached image cache.
     */
    protected void initCacheInternal() {
        if (cache != null) {
            cache.initDiskCache();
        }
    }


    /**
     * Flushes the disk cache associated with this worker in the background.
     * <p/>
     * Be sure to call {@link #closeCache()} when your activity exits.
     */
    public void flushCache() {
        new CacheActionTask().execute(ACTION_FLUSH);
    }

    /**
     * Flushes the attached image cache.
     */
    protected void flushCacheInternal() {
        if (cache != null) {
            cache.flushCache();
        }
    }

    /**
     * Closes the disk cache associated with this worker in the background.
     */
    public void closeCache() {
        new CacheActionTask().execute(ACTION_CLOSE);
    }

    /**
     * Closes the disk cache and detaches the image cache.
     */
    protected void closeCacheInternal() {
        if (cache != null) {
            cache.closeDiskCache();
            // Runs on the background thread. After this, loads neither read nor fill any cache
            // until a new one is set.
            cache = null;
        }
    }

    /**
     * Clears the memory cache and detaches the image cache.
     */
    public void clearCache() {
        // Runs on the calling thread and clears only the memory cache before detaching.
        // clearCacheInBackground instead calls clearCache and keeps the cache attached.
        if (cache != null) {
            cache.clearMemoryCache();
            cache = null;
        }
    }

    /**
     * Clears the attached image cache in the background.
     */
    public void clearCacheInBackground() {
        new CacheActionTask().execute(ACTION_CLEAR);
    }

    /**
     * @return The {@link ImageCache} object currently being used by this ImageWorker.
     */
    protected ImageCache getCache() {
        return cache;
    }

    /**
     * Clears the attached image cache.
     */
    protected void clearCacheInternal() {
        if (cache != null) {
            cache.clearCache();
        }
    }

    /**
     * Adds a new bitmap to the memory and disk cache.
     *
     * @param data   Unique identifier for which item to get
     * @param bitmap BitmapDrawable
     */
    public void addBitmapToCache(ImageAware imageView, String data, Bitmap bitmap) {
        // A null bitmap adds nothing.
        if (bitmap == null) {
            return;
        }

        // Add to memory cache
        BitmapDrawable drawable;
        if (Utils.useBitmapDrawable()) {
            drawable = new BitmapDrawable(resources, bitmap);
        } else {
            drawable = new ManagedBitmapDrawable(resources, bitmap);
        }
        if (cache != null) {
            cache.addBitmapToCache(getKey(data, imageView), drawable);
        }
    }

    /**
     * Set placeholder bitmap that shows when the the background thread is running.
     *
     */
    public void setLoadingBitmap(Bitmap bitmap) {
        this.loadingBitmap = bitmap;
    }

    /**
     * Set placeholder bitmap that shows when the the background thread is running.
     */
    public void setLoadingImage(int resId) {
        // Decoded at once on the calling thread with this worker's resources.
        this.loadingBitmap = BitmapFactory.decodeResource(resources, resId);
    }

    /**
     * Adds an {@link com.lordavia.lru.ImageCache} to this worker to handle disk and memory bitmap caching.
     *
     * @param fragmentManager
     * @param cacheParams     The cache parameters to use for the image cache.
     */
    public void setupCache(FragmentManager fragmentManager, ImageCache.CacheParams cacheParams) {
        this.cacheParams = cacheParams;
        // The init task reads the cache field when it runs, so if the cache is replaced first, the
        // newer cache is the one initialized.
        cache = ImageCache.getInstance(fragmentManager, cacheParams);
        //先要初始化硬盘路径
        new CacheActionTask().execute(ACTION_INIT);
    }

    /**
     * Adds an {@link ImageCache} to this worker to handle disk and memory bitmap caching.
     *
     * @param activity
     */
    public void setupCacheForActivity(FragmentActivity activity, String uniqueName) {
        this.cacheParams = new ImageCache.CacheParams(activity, uniqueName);
        cache = ImageCache.getInstance(activity.getSupportFragmentManager(), cacheParams);
        //先要初始化硬盘路径
        new CacheActionTask().execute(ACTION_INIT);
    }

    public void setCache(ImageCache imageCache) {
        // A null cache is allowed. The init task then does nothing, and loads go without caching.
        this.cache = imageCache;
        //先要初始化硬盘路径
        new CacheActionTask().execute(ACTION_INIT);
    }


    /**
     * If set to true, any pending background work will finish before the thread is shutdown. If set to false, any pending background work will be discarded.
     *
     * @param exitTasksEarly
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        // When true, tasks skip the cache lookup and processing and return null. Unpausing lets
        // waiting tasks reach those checks instead of blocking.
        this.exitTasksEarly = exitTasksEarly;
        setPauseWork(false);
    }

}
