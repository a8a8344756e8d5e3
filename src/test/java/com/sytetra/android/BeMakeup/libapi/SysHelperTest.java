/*
 * Stands up a fake media store: an in-memory SQLite table that holds the image rows, with each
 * image's bytes kept in a file in the cache folder. It registers the store under
 * MediaStore.AUTHORITY, so SysHelper's gallery calls reach it. The test saves two bitmaps, lists
 * the gallery bucket the way GalleryPhotos does, then deletes one photo by name and one by uri. It
 * checks that the rows and the uri lookups disappear after each delete.
 */
package com.sytetra.android.BeMakeup.libapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SysHelperTest {

    // the device's media store, which Robolectric has not: image rows in SQLite, their bytes in files
    public static class MediaProvider extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) gives a database held only in memory, so each provider
         * instance starts with an empty table.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, bucket_display_name TEXT,"
                    + " relative_path TEXT, mime_type TEXT, date_modified INTEGER DEFAULT 0, _data TEXT)");
            return true;
        }

        /**
         * A uri ending in digits addresses one row: ".../media/5" becomes "_id = 5" and replaces
         * the caller's selection. A collection uri passes the selection through unchanged.
         */
        private String where(Uri uri, String selection) {
            String id = uri.getLastPathSegment();
            return id.matches("\\d+") ? "_id = " + id : selection;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The bucket is the last folder of relative_path, so a relative_path of
            // "Pictures/BeautyMakeup" gives the bucket "BeautyMakeup" that gallery() filters on.
            values.put("bucket_display_name", new File(values.getAsString("relative_path")).getName());
            // The row's bytes live in a cache file named after the display name; openFile opens
            // that file.
            values.put("_data", new File(getContext().getCacheDir(), values.getAsString("_display_name")).getPath());
            // The new row id is appended to the uri, so later openFile and delete calls on it
            // address that one row.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query("images", projection, where(uri, selection), args, null, null, sortOrder);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("images", where(uri, selection), args);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            // Looks up the row's _data path through where(), so only an item uri gives a single
            // file.
            Cursor cursor = query(uri, new String[] {"_data"}, null, null, null);
            cursor.moveToFirst();
            File file = new File(cursor.getString(0));
            cursor.close();
            try {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report zero rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    // the bucket as GalleryPhotos lists it: [name, id, data]
    private List<String[]> gallery(Activity activity) {
        List<String[]> photos = new ArrayList<>();
        // Rows are filtered to the app's bucket and sorted by _id, which is the order in which
        // they were saved.
        Cursor cursor = activity.getContentResolver().query(SysHelper.galleryUri, new String[] {"_id", "_display_name", "_data"},
                "bucket_display_name = ?", new String[] {"BeautyMakeup"}, "_id");
        while (cursor.moveToNext())
            photos.add(new String[] {cursor.getString(1), cursor.getString(0), cursor.getString(2)});
        cursor.close();
        return photos;
    }

    @Test
    public void photoSavedToGalleryBucketThenDeleted() {
        // The provider is registered before the activity exists, so SysHelper's content resolver
        // finds it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SysHelper.init(activity, "com.sytetra.android.BeMakeup", activity.getCacheDir().getPath() + "/");
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);

        assertTrue(SysHelper.saveImageGallery(bmp, "Photo_1.png", 1, 0));
        assertTrue(SysHelper.saveImageGallery(bmp, "Photo_2.jpg", 0, 0));
        List<String[]> photos = gallery(activity);
        assertEquals(2, photos.size());
        // Sorting by _id keeps the save order, so the png comes before the jpg.
        assertEquals(Arrays.asList("Photo_1.png", "Photo_2.jpg"), Arrays.asList(photos.get(0)[0], photos.get(1)[0]));
        // A non-empty file shows that the bitmap bytes were written through openFile.
        assertTrue(new File(photos.get(0)[2]).length() > 0);

        // MakeupStudio deletes by name, GalleryPhotos by the item's uri
        assertTrue(SysHelper.deleteImageGallery("Photo_1.png", null));
        Uri uri = ContentUris.withAppendedId(SysHelper.galleryUri, Long.parseLong(photos.get(1)[1]));
        BitmapHelper.init(activity);
        // The uri ends in the row id, so the path lookup resolves to that row's _data.
        assertEquals(photos.get(1)[2], BitmapHelper.getAbsolutePathFromUri(uri));
        assertTrue(SysHelper.deleteImageGallery("Photo_2.jpg", uri));
        assertTrue(gallery(activity).isEmpty());
        // With the row gone, resolving the same uri gives null.
        assertNull(BitmapHelper.getAbsolutePathFromUri(uri));
        // A second delete by the same name is expected to fail, since its row is already gone.
        assertFalse(SysHelper.deleteImageGallery("Photo_1.png", null));
    }
}
