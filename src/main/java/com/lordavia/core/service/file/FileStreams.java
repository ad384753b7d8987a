/*
 * Two file helpers: a buffered writer that signals failure as null, and a move that tries a rename
 * and falls back to copy-then-delete.
 */
package com.lordavia.core.service.file;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileStreams {
    /**
     * A buffered stream that writes the file anew; null when the file cannot be opened.
     */
    public static BufferedOutputStream newBufferedOutputStream(String path) {
        try {
            // FileOutputStream truncates an existing file, and the caller must close the stream.
            return new BufferedOutputStream(new FileOutputStream(path));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Moves from over to, replacing it; copies when a rename is not possible.
     */
    public static void moveFile(String from, String to) throws IOException {
        File source = new File(from);
        File target = new File(to);
        // If the existing target cannot be deleted, nothing is moved and the source stays
        // untouched.
        if (target.exists() && !target.delete()) {
            throw new IOException("cannot replace " + to);
        }
        // A rename can fail, for example across file systems. The copy below then runs in 64 KiB
        // chunks.
        if (source.renameTo(target)) {
            return;
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
        // If this fails, the target already holds a full copy and both files remain.
        if (!source.delete()) {
            throw new IOException("cannot remove " + from);
        }
    }
}
