/*
 * Resolves the app's working directories and creates the final folder when it is missing. The
 * cache subfolders sit under the disk cache dirs that MediaPublisher returns for the video and
 * recorder names. Public Videos and audios folders sit under a lordavia tree on external storage.
 * Each getter returns the File whether or not creation succeeded. A recursive helper collects
 * files whose names contain .txt.
 */
package com.lordavia.common;

import android.content.Context;
import android.os.Environment;

import com.lordavia.R;
import com.lordavia.core.service.util.MediaPublisher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageDirs {
    public static final String videoDirName = "video";
    public static final String videoFrameThumbDirName = "VideoFrameThumb";
    public static final String videoIconDirKey = "VideoIconDir";
    private static final String recorderDirName = "recorderDir";

    /**
     * mkdir creates only the last level, so it succeeds only if cacheDir already exists. A regular
     * file named VideoCache also makes it fail, and the path is returned anyway.
     */
    public static File getVideoCacheDir(Context context) {
        File cacheDir = MediaPublisher.getDiskCacheDir(context, videoDirName);
        File cacheVideoDir = new File(cacheDir, "VideoCache");
        if (cacheVideoDir.exists() && cacheVideoDir.isDirectory()) {
        } else {
            cacheVideoDir.mkdir();
        }
        return cacheVideoDir;
    }

    /**
     * Same pattern as getVideoCacheDir, with the videoTemp folder under the same video cache root.
     */
    public static File getVideoTempDir(Context context) {
        File cacheDir = MediaPublisher.getDiskCacheDir(context, videoDirName);
        File tempVideoDir = new File(cacheDir, "videoTemp");
        if (tempVideoDir.exists() && tempVideoDir.isDirectory()) {
        } else {
            tempVideoDir.mkdir();
        }
        return tempVideoDir;
    }

    /**
     * The folder name comes from videoFrameThumbDirName, so code that builds this path elsewhere
     * from the constant stays in step.
     */
    public static File getVideoFrameThumbDir(Context context) {
        File cacheDir = MediaPublisher.getDiskCacheDir(context, videoDirName);
        File videoFrameThumbDir = new File(cacheDir, StorageDirs.videoFrameThumbDirName);
        if (videoFrameThumbDir.exists() && videoFrameThumbDir.isDirectory()) {
        } else {
            videoFrameThumbDir.mkdir();
        }
        return videoFrameThumbDir;
    }


    /**
     * Uses the recorder cache root instead of the video one, so the record and audio temp folders
     * live apart from the video caches.
     */
    public static File getRecordTempDir(Context context) {
        File cacheDir = MediaPublisher.getDiskCacheDir(context, recorderDirName);
        File recordDir = new File(cacheDir, "recordTemp");
        if (recordDir.exists() && recordDir.isDirectory()) {
        } else {
            recordDir.mkdir();
        }
        return recordDir;
    }

    public static File getAudioTempDir(Context context) {
        File cacheDir = MediaPublisher.getDiskCacheDir(context, recorderDirName);
        File audioTempDir = new File(cacheDir, "audioTemp");
        if (audioTempDir.exists() && audioTempDir.isDirectory()) {
        } else {
            audioTempDir.mkdir();
        }
        return audioTempDir;
    }

    /**
     * Builds <external storage>/lordavia/<app_name_common>/Videos, creating each missing level in
     * turn. Each mkdir result is ignored.
     */
    public static File getVideosDir(Context context) {
        String sdcardState = Environment.getExternalStorageState();
        File lordavia = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator + "lordavia");
        if (!lordavia.exists()) {
            lordavia.mkdir();
        }
        // The folder name comes from the app_name_common string resource, so a different
        // translation of that string gives a different folder.
        File superApp = new File(lordavia, context.getResources().getString(R.string.app_name_common));
        if (!superApp.exists()) {
            superApp.mkdir();
        }

        File videos = new File(superApp, "Videos");
        if (videos.exists() && videos.isDirectory()) {
        } else {
            videos.mkdir();
        }
        return videos;
    }

    /**
     * Mirrors getVideosDir but ends in audios; the local named videos holds the audios folder.
     */
    public static File getAudiosDir(Context context) {
        String sdcardState = Environment.getExternalStorageState();
        File lordavia = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator + "lordavia");
        if (!lordavia.exists()) {
            lordavia.mkdir();
        }
        File superApp = new File(lordavia, context.getResources().getString(R.string.app_name_common));
        if (!superApp.exists()) {
            superApp.mkdir();
        }

        File videos = new File(superApp, "audios");
        if (videos.exists() && videos.isDirectory()) {
        } else {
            videos.mkdir();
        }
        return videos;
    }

    /**
     * Recursively gathers files whose names contain .txt anywhere, so notes.txt.bak matches as
     * well as a.txt. A path that is not a directory is tested by name alone, even if it does not
     * exist.
     */
    List<File> listTxtFiles(File path) {
        List<File> ret = new ArrayList<>();
        if (path.isDirectory()) {
            File[] dirs = path.listFiles();
            // An unreadable directory lists nothing.
            for (File f : dirs == null ? new File[0] : dirs) {
                if (f.isFile()) {
                    if (f.getName().contains(".txt"))
                        ret.add(f);
                } else {
                    // Each entry that is not a regular file is descended into depth-first, and its
                    // matches are added in the order listFiles returned them.
                    ret.addAll(listTxtFiles(f));
                }
            }
        } else {
            if (path.getName().contains(".txt"))
                ret.add(path);
        }
        return ret;
    }

    /**
     * Reads cells of a zero-filled 10x10 array and discards every value; it returns nothing and
     * has no side effect.
     */
    void walkMatrix() {
        int[][] matrix = new int[10][10];
        int cr = 0;
        for (int r = 0; r < matrix.length; r++) {
            for (int c = 0; c < matrix[r].length; c++) {
                int value = matrix[r][c];
            }
        }

        int cc = 0;
        for (; cr < matrix.length; cr++) {
            for (; cc < matrix[cr].length; cc++) {
                int value = matrix[cr][cc];
            }
        }

    }
}
