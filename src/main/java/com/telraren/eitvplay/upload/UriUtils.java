/*
 * Static helper for uploads that maps a picked Uri to a readable local path.
 */
package com.telraren.eitvplay.upload;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;

/**
 * Turns a picked document's Uri into a file path the upload can read.
 */
public class UriUtils {

    /**
     * A file Uri gives its own path. Other content is copied under its display name into the
     * cache directory, and that copy's path is returned.
     */
    public static String resolvePath(Context context, Uri uri) throws URISyntaxException {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = "upload";
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            // getName keeps only the last path segment, so a display name like a/b.mp4 becomes
            // b.mp4 and the copy stays in the cache directory.
            if (cursor.moveToFirst() && cursor.getString(0) != null) name = new File(cursor.getString(0)).getName();
            // A name of "." or ".." would point at a directory, so the fallback is used instead.
            if (name.isEmpty() || name.equals(".") || name.equals("..")) name = "upload";
            cursor.close();
        }
        File file = new File(context.getCacheDir(), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Stops as soon as read returns 0 or -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // Read or write failures are rethrown as URISyntaxException carrying the Uri and the
            // cause's text.
            throw new URISyntaxException(uri.toString(), e.toString());
        }
        return file.getPath();
    }
}
