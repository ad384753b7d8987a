/*
 * Stand-in for Android's MediaStore provider (authority "media"), which belongs to the device,
 * not to the app, and which Robolectric does not have. It answers the app's own video and audio
 * queries (projection, selection, arguments and sort run as SQL) from the real files of one
 * folder, and keeps the rows the app inserts. A file's duration is read from the file itself:
 * the mvhd box of an MP4/3GP/MOV file, or the header of a WAV file.
 */
package com.lordavia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaStoreStandIn extends ContentProvider {
    /**
     * The folder the provider scans when it is created.
     */
    public static File mediaDir;
    private static final String[] VIDEO_EXTENSIONS = {"mp4", "3gp", "mov", "m4v"};
    private static final String[] AUDIO_EXTENSIONS = {"mp3", "wav", "m4a", "aac", "ogg", "amr", "3gpp"};
    private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, _data TEXT, title TEXT, "
            + "_display_name TEXT, artist TEXT, album TEXT, mime_type TEXT, duration INTEGER, _size INTEGER, "
            + "date_added INTEGER, datetaken INTEGER, latitude REAL, longitude REAL, is_ringtone INTEGER DEFAULT 0, "
            + "is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_music INTEGER DEFAULT 1";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Rows live in an in-memory database, so they last only as long as this provider object,
        // whereas the real MediaStore keeps its rows in a database that outlives the process.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (" + COLUMNS + ")");
        db.execSQL("CREATE TABLE audio (" + COLUMNS + ")");
        // Only the files directly inside mediaDir are listed, and only once, when the provider is
        // created, whereas the real MediaStore indexes media throughout shared storage and adds
        // new files as they are scanned.
        File[] files = mediaDir == null ? null : mediaDir.listFiles();
        if (files != null) {
            for (File file : files) {
                String table = tableFor(file.getName());
                if (table != null) {
                    db.insert(table, null, rowFor(file));
                }
            }
        }
        return true;
    }

    private static String tableFor(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        for (String video : VIDEO_EXTENSIONS) {
            if (video.equals(extension)) return "video";
        }
        for (String audio : AUDIO_EXTENSIONS) {
            if (audio.equals(extension)) return "audio";
        }
        return null;
    }

    private static ContentValues rowFor(File file) {
        ContentValues values = new ContentValues();
        String name = file.getName();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, name.substring(0, Math.max(0, name.lastIndexOf('.'))));
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        // Artist and album are always the unknown marker here, whereas the real MediaStore fills
        // them from the file's own tags.
        values.put(MediaStore.Audio.AudioColumns.ARTIST, MediaStore.UNKNOWN_STRING);
        values.put(MediaStore.Audio.AudioColumns.ALBUM, MediaStore.UNKNOWN_STRING);
        values.put(MediaStore.Video.VideoColumns.DURATION, durationMs(file));
        values.put("volume", "external");
        return values;
    }

    /**
     * Milliseconds from an MP4 family file's movie header or a WAV file's header; 0 otherwise.
     */
    static long durationMs(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] magic = new byte[12];
            in.readFully(magic);
            if (new String(magic, 0, 4, "US-ASCII").equals("RIFF")) {
                return wavDurationMs(file);
            }
            return mp4DurationMs(in, 0, in.length());
        } catch (IOException e) {
            return 0;
        }
    }

    private static long mp4DurationMs(RandomAccessFile in, long start, long end) throws IOException {
        long position = start;
        while (position + 8 <= end) {
            in.seek(position);
            long size = in.readInt() & 0xFFFFFFFFL;
            byte[] type = new byte[4];
            in.readFully(type);
            String name = new String(type, "US-ASCII");
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - position;
            }
            if (size < header) {
                return 0;
            }
            if (name.equals("moov")) {
                return mp4DurationMs(in, position + header, position + size);
            }
            if (name.equals("mvhd")) {
                int version = in.readUnsignedByte();
                in.skipBytes(3);
                in.skipBytes(version == 1 ? 16 : 8);
                long timescale = in.readInt() & 0xFFFFFFFFL;
                long duration = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                return timescale == 0 ? 0 : duration * 1000 / timescale;
            }
            position += size;
        }
        return 0;
    }

    private static long wavDurationMs(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.skipBytes(28);
            long byteRate = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
            return byteRate == 0 ? 0 : (file.length() - 44) * 1000 / byteRate;
        }
    }

    /**
     * content://media/{volume}/{video|audio}/media[/id]
     */
    private static String[] target(Uri uri) {
        String volume = uri.getPathSegments().get(0);
        String table = uri.getPathSegments().get(1);
        // Only the video and audio collections are served, and any other one, such as images or
        // files, throws here, whereas the real MediaStore serves those collections too.
        if (!table.equals("video") && !table.equals("audio")) {
            throw new IllegalArgumentException("not served: " + uri);
        }
        return new String[]{volume, table};
    }

    private static boolean hasId(Uri uri) {
        return uri.getPathSegments().size() > 3;
    }

    private static String where(Uri uri, String selection) {
        String where = "volume = ?" + (hasId(uri) ? " AND _id = ?" : "");
        return selection == null || selection.isEmpty() ? where : where + " AND (" + selection + ")";
    }

    /**
     * The volume and the row id from the uri, then the caller's arguments.
     */
    private static String[] args(Uri uri, String volume, String[] selectionArgs) {
        List<String> all = new ArrayList<>();
        all.add(volume);
        if (hasId(uri)) {
            all.add(String.valueOf(ContentUris.parseId(uri)));
        }
        if (selectionArgs != null) {
            all.addAll(Arrays.asList(selectionArgs));
        }
        return all.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] target = target(uri);
        return db.query(target[1], projection, where(uri, selection), args(uri, target[0], selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] target = target(uri);
        ContentValues row = new ContentValues(values);
        row.put("volume", target[0]);
        return ContentUris.withAppendedId(uri, db.insert(target[1], null, row));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] target = target(uri);
        return db.delete(target[1], where(uri, selection), args(uri, target[0], selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] target = target(uri);
        return db.update(target[1], values, where(uri, selection), args(uri, target[0], selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any uri here, unlike the real MediaStore, which returns a type
        // for its collection and item uris.
        return null;
    }
}
