/*
 * Gives the app's files content uris for sharing and picks a MIME type from their extension. One
 * static authority is stored by initAuthority or its alias setAuthority. getUriForFile and getUri
 * use it whenever they are given null, so it must be set before such a call.
 */
package com.lordavia.common;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * The app's FileProvider (registered in the manifest): content uris for sharing the app's files.
 */
public class GenericFileProvider extends FileProvider {
    private static String authority;

    public static void initAuthority(String providerAuthority) {
        authority = providerAuthority;
    }

    public static void setAuthority(String providerAuthority) {
        initAuthority(providerAuthority);
    }

    /**
     * A content uri for the file under the given authority, or under the one set before when the
     * given one is null.
     */
    public static Uri getUriForFile(File file, String providerAuthority) {
        return getUriForFile(MyApp.getAppContext(), providerAuthority != null ? providerAuthority : authority, file);
    }

    public static Uri getUri(File file, String providerAuthority) {
        return getUriForFile(file, providerAuthority);
    }

    /**
     * The MIME type from the file's extension; any type when it is unknown.
     */
    public static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return type != null ? type : "*/*";
    }
}
