/*
 * One gallery photo. getTitle shows its name, or the path when the name is null.
 */
package com.sytetra.android.BeMakeup.libapi;

import android.net.Uri;

public class PhotoItem {
    public long id;
    public String name;
    public Uri uri;
    public String path;

    public String getTitle() {
        return name != null ? name : path;
    }
}
