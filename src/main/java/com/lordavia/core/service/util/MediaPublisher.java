/*
 * Static helpers for media files. getPathFromUri turns the picker and MediaStore uris the screens
 * receive into file paths, falling back to a DATA-column query. getDiskCacheDir gives the caches
 * their folders, and deleteDir empties them. addToMediaStore inserts the row for a newly written
 * video. Nothing is kept between calls.
 */
package com.lordavia.core.service.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

/**
 * Files and the MediaStore: where a picked uri's file is, the app's cache folders, and the rows
 * that make saved files visible to the media lists.
 */
public class MediaPublisher {
    /**
     * Chooses the MediaStore table in which a bare document id is looked up.
     */
    public enum MediaType {
        Video(MediaStore.Video.Media.EXTERNAL_CONTENT_URI),
        Audio(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

        private final Uri contentUri;

        MediaType(Uri contentUri) {
            this.contentUri = contentUri;
        }
    }

    /**
     * The file path behind a file uri, a plain path, a MediaStore uri or a picker's document uri
     * (a media id, or a storage document: "primary:" a path on the external storage, "raw:" a
     * path); null when the uri names no file (a FileProvider uri, for one).
     */
    public static String getPathFromUri(Context context, Uri uri, MediaType type) {
        if (uri == null) {
            return null;
        }
        // A uri with no scheme is taken as a plain path, so "/sdcard/a.mp4" parsed as a uri comes
        // back unchanged.
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // The limit of 2 splits only at the first colon. "raw:/storage/x:y.mp3" gives "raw"
            // and "/storage/x:y.mp3", and an id with no colon, such as "42", gives one part that
            // is used whole.
            String[] idParts = DocumentsContract.getDocumentId(uri).split(":", 2);
            String id = idParts[idParts.length - 1];
            if (idParts.length == 2 && "primary".equals(idParts[0])) {
                // "primary:DCIM/a.mp4" becomes DCIM/a.mp4 under the external storage root.
                return new File(Environment.getExternalStorageDirectory(), id).getPath();
            }
            if (idParts.length == 2 && "raw".equals(idParts[0])) {
                return id;
            }
            try {
                // Any other id is read as a row number in the table for type: "video:42" looks up
                // row 42. An id that is not a number ends in the null below.
                return queryData(context, ContentUris.withAppendedId(type.contentUri, Long.parseLong(id)));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Content uris that are not documents, such as MediaStore rows, are asked for their DATA
        // column directly.
        return queryData(context, uri);
    }

    private static String queryData(Context context, Uri uri) {
        // try-with-resources accepts a null cursor and simply closes nothing.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            return column < 0 ? null : cursor.getString(column);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * <cache>/<uniqueName> on external storage when it is mounted, else in the internal cache;
     * created with its parents.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        // Falls back to the internal cache when external storage is not mounted or the external
        // cache folder cannot be had.
        File cacheRoot = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && context.getExternalCacheDir() != null
                ? context.getExternalCacheDir() : context.getCacheDir();
        File dir = new File(cacheRoot, uniqueName);
        // The result of mkdirs is ignored. DiskCache.initDiskCache checks the folder again before
        // it uses it.
        dir.mkdirs();
        return dir;
    }

    /**
     * Deletes the folder and everything in it.
     */
    public static void deleteDir(File dir) {
        // listFiles is null for a plain file or on an I/O error, so the recursion ends there.
        // Children go first because File.delete does not remove a folder that still has entries.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        dir.delete();
    }

    /**
     * Adds a saved video to the MediaStore with the app's name as its artist, so the app's own
     * list finds it.
     */
    public static Uri addToMediaStore(File file, long duration, String mimeType, Context context, String artist) {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Video.Media.TITLE, file.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Video.Media.DURATION, duration);
        values.put(MediaStore.Video.Media.SIZE, file.length());
        values.put(MediaStore.Video.Media.ARTIST, artist);
        // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds: at now = 5500 they
        // become 5 and 5500.
        values.put(MediaStore.Video.Media.DATE_ADDED, now / 1000);
        values.put(MediaStore.Video.Media.DATE_TAKEN, now);
        // ContentResolver.insert may return null when no row is created.
        return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }
}
