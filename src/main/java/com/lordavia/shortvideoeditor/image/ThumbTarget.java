package com.lordavia.shortvideoeditor.image;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * The ImageView a thumbnail is loaded into, with the key of that thumbnail. A video key names a
 * frame of a video: "VideoUrl:<time us>:<width>:<height>:<path>".
 */
public class ThumbTarget {
    private static final String VIDEO_PREFIX = "VideoUrl:";
    private final ImageView imageView;
    private final String key;

    public ThumbTarget(ImageView imageView, String key) {
        this.imageView = imageView;
        this.key = key;
    }

    public static String videoKey(String path, long timeUs, int width, int height) {
        return VIDEO_PREFIX + timeUs + ":" + width + ":" + height + ":" + path;
    }

    /**
     * The parts of a video key; null for any other key.
     */
    public static ThumbKey parseKey(String key) {
        if (key == null || !key.startsWith(VIDEO_PREFIX)) {
            return null;
        }
        String[] parts = key.substring(VIDEO_PREFIX.length()).split(":", 4);
        if (parts.length < 4) {
            return null;
        }
        try {
            return new ThumbKey(parts[3], Long.parseLong(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getKey() {
        return key;
    }

    public BitmapDrawable getDrawable() {
        Drawable drawable = imageView.getDrawable();
        return drawable instanceof BitmapDrawable ? (BitmapDrawable) drawable : null;
    }

    public void updateDrawable(BitmapDrawable drawable, boolean loaded) {
        imageView.setImageDrawable(drawable);
        // The view keeps its target, as it keeps the placeholder: the load holds it only weakly.
        imageView.setTag(this);
    }

    public static class ThumbKey {
        public final String path;
        public final long time;
        public final int width;
        public final int height;

        ThumbKey(String path, long time, int width, int height) {
            this.path = path;
            this.time = time;
            this.width = width;
            this.height = height;
        }
    }
}
