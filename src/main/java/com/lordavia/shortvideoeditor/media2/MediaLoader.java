/*
 * Queries the Android MediaStore for videos or audio files, newest first by DATE_ADDED, and turns
 * each row into a Video or Audio object. Each loader picks a volume URI and projection from type,
 * builds a selection whose "?" placeholders line up with an argument list, and adds optional
 * substring and artist filters. Rows whose non-empty path no longer exists on disk are skipped.
 * loadVideos also drops paths containing ".vob" and rows with no positive duration. Both return
 * null for an unknown type and an empty list when the query yields no cursor.
 */
package com.lordavia.shortvideoeditor.media2;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lordavia.common.MyApp;
import com.lordavia.shortvideoeditor.audio.AudioClip;
import com.lordavia.shortvideoeditor.entiy.Audio;
import com.lordavia.shortvideoeditor.entiy.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaLoader {
    /**
     * In both loaders TYPE_VIDEO selects the internal content URI and TYPE_AUDIO the external one.
     */
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;

    /**
     *
     * @param artist 歌手名
     */
    public static List<Video> loadVideos(int type, String artist, String filter) {
        List<Video> videos = new ArrayList<Video>();
        Uri allVideosAssuch;
        String strOrder = MediaStore.Video.Media.DATE_ADDED + " desc";
        String[] projection;
        switch (type) {
            case TYPE_VIDEO:
                allVideosAssuch = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
                // The final projection entry is the content URI wrapped in double quotes, so each
                // row carries it as a constant column.
                projection = new String[] { MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATE_TAKEN, MediaStore.Video.VideoColumns.LATITUDE, MediaStore.Video.VideoColumns.LONGITUDE, MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.SIZE, MediaStore.Video.VideoColumns.DURATION, MediaStore.Video.VideoColumns.DATE_ADDED, "\"" + MediaStore.Video.Media.INTERNAL_CONTENT_URI + "\"" };
                break;
            case TYPE_AUDIO:
                allVideosAssuch = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                projection = new String[] { MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATE_TAKEN, MediaStore.Video.VideoColumns.LATITUDE, MediaStore.Video.VideoColumns.LONGITUDE, MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.SIZE, MediaStore.Video.VideoColumns.DURATION, MediaStore.Video.VideoColumns.DATE_ADDED, "\"" + MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "\"" };
                break;
            default:
                return null;
        }

        String where = "";
        List<String> args = new ArrayList<String>();
        where += "(" + MediaStore.Video.VideoColumns.DATA + " LIKE ?)";
        // DATA LIKE '%' matches any non-null path, so without further filters only rows lacking a
        // path are excluded.
        args.add("%");
        if (filter != null && filter.length() > 0) {
            // Wrapping in % gives a substring match, e.g. filter "rain" becomes "%rain%" and is
            // bound once for each of title, artist and album. The three args must be added in the
            // same order as their placeholders.
            String f = "%" + filter + "%";
            where = "(" + where + " AND ((" + MediaStore.Video.VideoColumns.TITLE + " LIKE ?) OR (" + MediaStore.Video.VideoColumns.ARTIST + " LIKE ?) OR (" + MediaStore.Video.VideoColumns.ALBUM + " LIKE ?)))";
            args.add(f);
            args.add(f);
            args.add(f);
        }

        // Appended after the filter clause, so its argument is added last to keep placeholder
        // order.
        if (!TextUtils.isEmpty(artist)) {
            where += " and artist = ? ";
            args.add(artist);
        }


        Cursor videoCursor = MyApp.getAppContext().getContentResolver().query(allVideosAssuch, projection, where, args.toArray(new String[args.size()]), strOrder);

        // A null cursor yields an empty list rather than null.
        if (videoCursor == null) {
            return videos;
        }
        try {

            if (videoCursor.moveToFirst()) {

                do {
                    Video video = new Video();

                    int dataColumn = videoCursor.getColumnIndex(MediaStore.Video.Media.DATA);
                    int dateTakenColumn = videoCursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
                    int idColumn = videoCursor.getColumnIndex(MediaStore.Video.Media._ID);
                    int latitudeColumn = videoCursor.getColumnIndex(MediaStore.Video.Media.LATITUDE);
                    int longitudeColumn = videoCursor.getColumnIndex(MediaStore.Video.Media.LONGITUDE);
                    int sizeColumn = videoCursor.getColumnIndex(MediaStore.Video.Media.SIZE);
                    int lengthColumn = videoCursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                    int dateAddedColumn = videoCursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
                    int id = videoCursor.getInt(idColumn);

                    long dateTaken = videoCursor.getLong(dateTakenColumn);
                    double latitude = videoCursor.getDouble(latitudeColumn);
                    double longitude = videoCursor.getDouble(longitudeColumn);
                    String path = videoCursor.getString(dataColumn);
                    // An empty or null path skips the existence check and the row is kept. A
                    // continue inside this do-while still reaches moveToNext, so skipping advances
                    // the cursor.
                    if (!TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        if (!file.exists()) {
                            continue;
                        } else {
                            // Any path containing ".vob" anywhere is skipped, not only one ending
                            // in it.
                            if(file.getAbsolutePath().contains(".vob")){
                                continue;
                            }
                        }
                    }

                    long dateAdded = videoCursor.getLong(dateAddedColumn);
                    long size = videoCursor.getLong(sizeColumn);
                    long duration = videoCursor.getLong(lengthColumn);
                    // 基本文件属性。
                    if (duration > 0) {
                        video.setId(id);
                        video.setLatitude(latitude);
                        video.setLongitude(longitude);
                        // A DATE_TAKEN (ms) of 0 falls back to DATE_ADDED, which is in seconds.
                        if (dateTaken == 0) {
                            // Example: DATE_ADDED 1000 (seconds) becomes 1000000 ms.
                            video.setDateTaken(dateAdded * 1000);
                        } else {
                            video.setDateTaken(dateTaken);
                        }
                        video.setSize(size);
                        // 设置路径和文件名。
                        video.setPath(path);
                        // The name is the full path, not just the file name.
                        video.setName(path);
                        video.setDuration(duration);

                        videos.add(video);
                    }
                } while (videoCursor.moveToNext());
            }
        } finally {
            // The cursor is closed even when reading a row throws.
            if (videoCursor != null) {
                videoCursor.close();
            }
        }
        return videos;
    }

    /**
     * onlyAs true accepts any path. Otherwise only paths ending in an extension from
     * AudioClip.getSupportedExtensions are accepted, and paths under espeak-data/scratch are
     * excluded.
     */
    public static List<Audio> loadAudios(int type, boolean onlyAs, String artist, String filter) {
        String[] projection;
        Uri uri;
        String strOrder = MediaStore.Audio.Media.DATE_ADDED + " desc";
        List<Audio> audios = new ArrayList<>();
        switch (type) {
            case TYPE_VIDEO:
                uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                projection = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_MUSIC, "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\"" };
                break;
            case TYPE_AUDIO:
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                projection = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_MUSIC, "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"" };
                break;
            default:
                return null;
        }

        String where = "";
        List<String> args = new ArrayList<String>();

        if (onlyAs) {
            where += "(" + MediaStore.Audio.AudioColumns.DATA + " LIKE ?)";
            args.add("%");
        } else {
            // Builds one OR-joined LIKE per extension. For mp3 and wav this gives "((DATA LIKE ?)
            // OR (DATA LIKE ?))" with args "%.mp3" and "%.wav". The length check keeps " OR " from
            // preceding the first term.
            String exts = "(";
            for (String ext : AudioClip.getSupportedExtensions()) {
                args.add("%." + ext);
                if (exts.length() > 1) {
                    exts += " OR ";
                }
                exts += "(" + MediaStore.Audio.AudioColumns.DATA + " LIKE ?)";
            }
            exts += ")";
            where += "(" + exts + ") AND (" + MediaStore.Audio.AudioColumns.DATA + " NOT LIKE ?)";
            args.add("%espeak-data/scratch%");
        }

        if (filter != null && filter.length() > 0) {
            String f = "%" + filter + "%";
            where = "(" + where + " AND ((" + MediaStore.Audio.AudioColumns.TITLE + " LIKE ?) OR (" + MediaStore.Audio.AudioColumns.ARTIST + " LIKE ?) OR (" + MediaStore.Audio.AudioColumns.ALBUM + " LIKE ?)))";
            args.add(f);
            args.add(f);
            args.add(f);
        }

        if (!TextUtils.isEmpty(artist)) {
            where += " and artist = ? ";
            args.add(artist);
        }

        Cursor mediaCursor = MyApp.getAppContext().getContentResolver().query(uri, projection, where, args.toArray(new String[args.size()]), strOrder);

        if (mediaCursor == null) {
            return audios;
        }


        try {
            if (mediaCursor.moveToFirst()) {

                do {

                    // As with videos, only non-empty paths are checked for existence; an empty
                    // path still yields an Audio.
                    String fullPath = mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));

                    if (!TextUtils.isEmpty(fullPath)) {
                        File file = new File(fullPath);
                        if (!file.exists()) {
                            continue;
                        }
                    }


                    Audio audio = new Audio();
                    audio.setId(mediaCursor.getInt(mediaCursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID)));
                    audio.setPath(fullPath);
                    audio.setDateAdded(mediaCursor.getLong(mediaCursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATE_ADDED)));
                    audio.setDuration(mediaCursor.getLong(mediaCursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION)));
                    audio.setSize(mediaCursor.getLong(mediaCursor.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE)));
                    audio.setTitle(mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)));
                    audio.setArtist(mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)));
                    audio.setAlbum(mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)));
                    // MediaStore stores these flags as integers; any non-zero value counts as
                    // true.
                    audio.setRingtone(mediaCursor.getInt(mediaCursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_RINGTONE)) != 0);
                    audio.setNotification(mediaCursor.getInt(mediaCursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)) != 0);
                    audio.setMusic(mediaCursor.getInt(mediaCursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_MUSIC)) != 0);
                    audio.setAlarm(mediaCursor.getInt(mediaCursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_ALARM)) != 0);
                    switch (type) {
                        case TYPE_VIDEO:
                            // The URI column is looked up by its bare name first, then by the
                            // quoted form used in the projection. setUri is skipped if neither is
                            // found.
                            int column = mediaCursor.getColumnIndex(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString());
                            if (column < 0) {
                                column = mediaCursor.getColumnIndex("" + '"' + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + '"');
                            }
                            if (column != -1) {
                                // The item URI is the row's base URI plus "/" and the row id, e.g.
                                // base + "/42". The video _ID constant names the same "_id" column
                                // as the audio one.
                                audio.setUri(Uri.parse(mediaCursor.getString(column) + "/" + mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Video.Media._ID))));
                            }
                            break;
                        case TYPE_AUDIO:
                            column = mediaCursor.getColumnIndex(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString());
                            if (column < 0) {
                                column = mediaCursor.getColumnIndex("" + '"' + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + '"');
                            }
                            if (column != -1) {
                                audio.setUri(Uri.parse(mediaCursor.getString(column) + "/" + mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Audio.Media._ID))));
                            }
                    }

                    // The Audio is added whether or not a URI could be set.
                    audios.add(audio);
                } while (mediaCursor.moveToNext());
            }
        } finally {
            if (mediaCursor != null) {
                mediaCursor.close();
            }
        }

        return audios;
    }


}
