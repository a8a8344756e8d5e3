/*
 * Turns a file or content uri into a file path: a file uri's own path, or the DATA column of a
 * content uri's first row. Any other scheme, no row or any exception gives null.
 */
package com.sytetra.android.BeMakeup.libapi;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class UriToUrl {

    // file path of a file or content Uri, or null
    public static String get(Context context, Uri uri) {
        String path = null;
        try {
            if ("file".equals(uri.getScheme())) {
                path = uri.getPath();
            } else if ("content".equals(uri.getScheme())) {
                // Providers that have no DATA column, or no row for the uri, end in the catch or
                // skip the assignment, so the result stays null.
                Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst())
                        path = cursor.getString(0);
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return path;
    }
}
