/*
 * Loads video thumbnails (or decoded image files) into ImageViews through ThumbTarget objects.
 * loadImage first checks the memory cache. On a miss it cancels any older task bound to the same
 * target and installs a placeholder AsyncDrawable that holds a weak reference to a new
 * BitmapWorkerTask, then runs that task on the parallel executor. The task waits on pauseWorkLock
 * while work is paused, tries the disk cache, then processBitmap, and stores the result. It hands
 * the drawable to the target only if that target is still bound to this task. Cache setup and
 * maintenance run in the background through ControlTask message codes, and caching only happens
 * after addImageCache or setImageCache.
 */
package com.lordavia.shortvideoeditor.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.widget.ImageView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lordavia.core.service.Logger;
import com.lordavia.lru.Compat;
import com.lordavia.lru.DiskCache;
import com.lordavia.lru.LruAsyncTask;
import com.lordavia.lru.RecyclingDrawable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ImageWorker {
    private static final String TAG = "ImageWorker";
    private static final int CACHE_SIZE = 200;
    /**
     * Message codes passed as the first argument to ControlTask.execute; runCommand switches on
     * them to choose the cache operation.
     */
    private static final int MESSAGE_CLEAR_CACHE = 0;
    private static final int MESSAGE_FLUSH_CACHE = 1;
    private static final int MESSAGE_CLOSE_CACHE = 2;
    private static final int MESSAGE_DELETE_CACHE = 3;
    private static final int MESSAGE_INIT_DISK_CACHE = 4;
    private DiskCache cache;
    private Bitmap loadingBitmap;
    /**
     * When true, tasks skip the disk lookup and decoding, and onPostExecute discards any result.
     */
    private boolean exitTasksEarly = false;
    /**
     * Read and written only while holding pauseWorkLock; worker tasks wait on that lock while this
     * is true.
     */
    protected boolean pauseWork = false;
    final Object pauseWorkLock = new Object();
    private DiskCache.CacheParams cacheParams;
    private List<BitmapWorkerTask> runningTasks = new ArrayList<>();

    protected Resources resources;
    /**
     * Default thumbnail size used by the one-argument constructor.
     */
    private int thumbWidth = 160;
    private int thumbHeight = 120;

    public ImageWorker(Context context) {
        this.resources = context.getResources();
    }

    /**
     * A worker whose video thumbnails are frames of the given size.
     */
    public ImageWorker(Context context, int thumbWidth, int thumbHeight) {
        this(context);
        this.thumbWidth = thumbWidth;
        this.thumbHeight = thumbHeight;
    }

    /**
     * Shows the first frame of the video at path in the view.
     */
    public void loadImage(String path, ImageView imageView) {
        // The key encodes the path, time 0 and the thumbnail size; processBitmap reads them back
        // through ThumbTarget.parseKey.
        loadImage(new ThumbTarget(imageView, ThumbTarget.videoKey(path, 0, thumbWidth, thumbHeight)));
    }

    public void loadIcon(String path, ImageView imageView) {
        loadImage(path, imageView);
    }

    /**
     * The target's key serves as the memory-cache key, the task data and the disk-cache key, since
     * keyFor reduces each to the same string.
     */
    public void loadImage(ThumbTarget data) {
        String key = data.getKey();
        // A null key leaves the target's current drawable untouched.
        if (key == null) return;
        BitmapDrawable value = null;

        if (cache != null) {
            value = cache.getBitmapFromMemCache(keyFor(key, data));
        }

        if (value != null) {
            data.updateDrawable(value, false);
        } else {
            // Returns false when this target is already loading the same key, so a repeated
            // request does not start a second task.
            if (cancelPotentialWork(key, data)) {
                final BitmapWorkerTask task = new BitmapWorkerTask(key, data);
                // The placeholder shows loadingBitmap, which is null until setLoadingImage is
                // called, and ties the target to the task so later calls can find or cancel it.
                final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, loadingBitmap, task);
                data.updateDrawable(asyncDrawable, false);
                task.executeOnExecutor(LruAsyncTask.PARALLEL_EXECUTOR, new Void[0]);
            }
        }
    }

    /**
     * Wraps the bitmap as a plain BitmapDrawable or a RecyclingDrawable, depending on
     * Compat.isNewApi. Does nothing when the bitmap is null or no cache is set.
     */
    public void addBitmapToCache(ThumbTarget thumbTarget, String data,
                                 Bitmap bitmap) {
        if (bitmap != null) {
            final BitmapDrawable value;

            if (Compat.isNewApi()) {
                value = new BitmapDrawable(resources, bitmap);
            } else {
                value = new RecyclingDrawable(resources,
                        bitmap);
            }

            if (cache != null) {

                cache.addBitmapToCache(keyFor(data, thumbTarget), value);
            }
        }
    }

    /**
     * The target is ignored; the key is just the string form of data, which is "null" for null
     * data.
     */
    private String keyFor(Object data, ThumbTarget target) {
        return String.valueOf(data);
    }

    /**
     * True while the memory cache holds at most 80% of its maximum, e.g. up to 80 units when
     * maxSize is 100.
     */
    private boolean hasCacheRoom() {
        return cache.getMemoryCache().size() <= cache.getMemoryCache().maxSize() * 0.8;
    }

    public void setLoadingImage(Bitmap bitmap) {
        loadingBitmap = bitmap;
    }

    public void setLoadingImage(int resId) {
        // Decodes the resource on the calling thread.
        loadingBitmap = BitmapFactory.decodeResource(resources, resId);

    }

    /**
     * Obtains the shared DiskCache through the fragment manager, then initialises its disk part on
     * a background ControlTask.
     */
    public void addImageCache(FragmentManager fragmentManager,
                              DiskCache.CacheParams cacheParams) {
        this.cacheParams = cacheParams;
        cache = DiskCache.getInstance(fragmentManager, this.cacheParams);
        new ControlTask().execute(MESSAGE_INIT_DISK_CACHE);


    }

    public void addImageCache(FragmentActivity activity, String diskCacheDirectoryName) {
        cacheParams = new DiskCache.CacheParams(activity, diskCacheDirectoryName);
        cache = DiskCache.getInstance(activity.getSupportFragmentManager(), cacheParams);
        new ControlTask().execute(MESSAGE_INIT_DISK_CACHE);


    }

    public void setImageCache(DiskCache cache) {
        this.cache = cache;
        new ControlTask().execute(MESSAGE_INIT_DISK_CACHE);


    }

    /**
     * Also clears the pause, so tasks blocked in doInBackground wake up and see the new flag.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
        setPauseWork(false);
    }

    protected DiskCache getImageCache() {
        return cache;
    }

    public static void cancelWork(ThumbTarget data) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(data);
        if (bitmapWorkerTask != null) {
            bitmapWorkerTask.cancel(true);
            if (Compat.DEBUG) {
                final Object bitmapData = bitmapWorkerTask.data;

            }
        }
    }

    /**
     * Example: a target still loading "a" returns false for a request of "a". A request of "b"
     * cancels the "a" task and returns true. A target with no task also returns true.
     */
    public static boolean cancelPotentialWork(Object data, ThumbTarget target) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(target);

        if (bitmapWorkerTask != null) {
            final Object bitmapData = bitmapWorkerTask.data;
            if (bitmapData == null || !bitmapData.equals(data)) {
                bitmapWorkerTask.cancel(true);

            } else {
                return false;
            }
        }
        return true;
    }
    /**
     * Only an AsyncDrawable placeholder carries a task; the weak reference may already be cleared,
     * which also yields null.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ThumbTarget data) {
        if (data != null) {
            final BitmapDrawable drawable = data.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    private void setImageDrawable(ThumbTarget data, BitmapDrawable drawable) {
        // Finished results pass true here, while the placeholder and memory-hit paths in loadImage
        // pass false.
        data.updateDrawable(drawable, true);
    }

    /**
     * Waiters are notified only when resuming; pausing needs no wake-up.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (pauseWorkLock) {
            this.pauseWork = pauseWork;
            if (!this.pauseWork) {
                pauseWorkLock.notifyAll();
            }
        }
    }

    protected void flushCache() {
        if (cache != null) {
            cache.flush();
        }
    }

    protected void closeCache() {
        if (cache != null) {
            cache.close();
        }
    }

    protected void clearCache() {
        if (cache != null) {
            cache.clear();
        }
    }

    /**
     * Nulling the field makes later loads skip all caching until a cache is set again.
     */
    protected void deleteCache() {
        if (cache != null) {
            cache.delete();
            cache = null;
        }
    }

    public void closeCacheAsync() {
        new ControlTask().execute(MESSAGE_CLOSE_CACHE);

    }

    /**
     * Runs on the calling thread, unlike the Async variants, and also drops the cache reference.
     */
    public void closeDiskCache() {
        if (cache != null) {
            cache.closeDisk();
            cache = null;
        }
    }

    public void flushCacheAsync() {
        new ControlTask().execute(MESSAGE_FLUSH_CACHE);

    }

    public void clearCacheAsync() {
        new ControlTask().execute(MESSAGE_CLEAR_CACHE);

    }

    /**
     * Runs cache maintenance off the calling thread, so disk operations stay out of UI callbacks.
     */
    protected class ControlTask extends LruAsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            return runCommand(objects);
        }

        protected Void runCommand(Object... params) {

            // Unboxes the code passed to execute; codes outside the five constants do nothing.
            switch ((int) params[0]) {
                case MESSAGE_CLEAR_CACHE:
                    clearCache();
                    break;
                case MESSAGE_FLUSH_CACHE:
                    flushCache();
                    break;
                case MESSAGE_CLOSE_CACHE:
                    closeCache();
                    break;
                case MESSAGE_DELETE_CACHE:
                    deleteCache();
                    break;
                case MESSAGE_INIT_DISK_CACHE:
                    if (cache != null) {
                        cache.initDiskCache();
                    }
                    break;
            }
            return null;
        }
    }

    /**
     * The weak reference keeps the placeholder from holding a finished or discarded task in
     * memory.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> taskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            taskReference = new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return taskReference.get();
        }
    }

    /**
     * Data containing "VideoUrl:" is a video key parsed into path, time and size; any other
     * non-empty data is treated as an image file path. Returns null when nothing can be produced.
     */
    private Bitmap processBitmap(Object data) {

        Logger.log("processBitmap");
        if (data == null || data.toString().isEmpty()) {
            return null;
        }
        if (data.toString().contains("VideoUrl:")) {
            MediaMetadataRetriever retriever = null;
            ThumbTarget.ThumbKey key = ThumbTarget.parseKey(data.toString());
            if (key == null) {
                return null;
            }

            try {
                retriever = new MediaMetadataRetriever();

                retriever.setDataSource(key.path);
                // Takes the sync frame closest to key.time, then scales and crops it to key.width
                // × key.height. OPTIONS_RECYCLE_INPUT recycles the full-size frame.
                Bitmap bitmap = retriever.getFrameAtTime(key.time, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                return ThumbnailUtils.extractThumbnail(bitmap, key.width, key.height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }finally {
                try{
                    retriever.release();
                }catch (Exception e){

                }
            }

        }


        // Returns null if the file cannot be decoded.
        return BitmapFactory.decodeFile(data.toString());
    }

    /**
     * Loads one bitmap for one target, holding the target weakly so a discarded view can be
     * garbage collected.
     */
    private class BitmapWorkerTask extends LruAsyncTask<Void, Void, BitmapDrawable> {
        private Object data;
        private final WeakReference<ThumbTarget> targetRef;
        private String key;

        public BitmapWorkerTask(Object data, ThumbTarget targetRef) {
            this.data = data;
            this.targetRef = new WeakReference<>(targetRef);
            key = keyFor(data, targetRef);
        }

        @Override
        protected BitmapDrawable doInBackground(Void...params) {

            String.valueOf(data);
            BitmapDrawable drawable = null;
            // Block while work is paused, unless this task gets cancelled
            synchronized (pauseWorkLock) {
                // Both conditions are re-checked after every wake-up, including one caused by an
                // interrupt.
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseWorkLock.wait();
                    } catch (InterruptedException e) {

                    }
                }
            }
            Bitmap bitmap = null;
            // Disk access is skipped once the task is cancelled, its target has moved on to
            // another request, or work is exiting early.
            if (cache != null && !isCancelled() && getAttachedTarget() != null && !exitTasksEarly) {
                bitmap = cache.getBitmapFromDiskCache(key);
            }
            // Decoding runs only on a disk miss, under the same checks.
            if (bitmap == null && !isCancelled() && getAttachedTarget() != null && !exitTasksEarly) {
                bitmap = processBitmap(data);
            }

            if (bitmap != null) {
                if (Compat.isNewApi()) {
                    drawable = new BitmapDrawable(resources, bitmap);
                } else {
                    drawable = new RecyclingDrawable(resources, bitmap);
                }
                if (cache != null) {

                    // Stored under the same key loadImage looks up, so the next request for this
                    // target can hit the cache.
                    cache.addBitmapToCache(key, drawable);
                }
            }
            return drawable;
        }

        @Override
        protected void onPostExecute(BitmapDrawable value) {
            runningTasks.remove(this);
            if (isCancelled() || exitTasksEarly) {
                value = null;
            }
            // A target rebound to a newer request returns null here, so stale results never
            // overwrite newer images.
            final ThumbTarget thumbTarget = getAttachedTarget();
            if (value != null && thumbTarget != null) {
                setImageDrawable(thumbTarget, value);
            }
        }

        @Override
        protected void onCancelled(BitmapDrawable value) {
            super.onCancelled(value);
            runningTasks.remove(this);
            // Wakes tasks waiting on the pause lock so they can re-check their state.
            synchronized (pauseWorkLock) {
                pauseWorkLock.notifyAll();
            }
        }

        /**
         * Returns the target only if it still exists and its placeholder still points at this
         * task.
         */
        private ThumbTarget getAttachedTarget() {
            final ThumbTarget target = targetRef.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(target);
            if (this == bitmapWorkerTask) {
                return target;
            }
            return null;
        }
    }
}
