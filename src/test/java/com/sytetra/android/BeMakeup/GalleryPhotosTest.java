/*
 * Drives GalleryPhotos over a fake media provider: three 8x8 bitmaps saved through SysHelper into
 * the gallery bucket, then the grid's tap, the long-press menu rows, the delete confirmation and
 * the back button, each checked against the intents started and the provider's row count. The
 * helpers read the static GalleryPhotos.photos list, so a position always refers to the list as it
 * stands after the last change.
 */
package com.sytetra.android.BeMakeup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sytetra.android.BeMakeup.libapi.PhotoItem;
import com.sytetra.android.BeMakeup.libapi.SysHelper;
import com.sytetra.android.BeMakeup.libapi.SysHelperTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryPhotosTest {

    /**
     * Reads the static list the activity fills, so after a delete the indexes of later photos
     * shift down by one.
     */
    private static Uri uri(int position) {
        return ((PhotoItem) GalleryPhotos.photos.get(position)).uri;
    }

    // long press on a cell, then a row of the photo menu
    private static void menu(GalleryPhotos gallery, int position, int row) {
        GridView grid = gallery.gridView;
        // The grid stands in for both the parent and the item view, and the position doubles as
        // the row id, since the test has no cell view to hand.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid, position, position);
        // The latest dialog is the photo menu that the long press just opened.
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
    }

    private static Intent started(GalleryPhotos gallery, Class<?> screen) {
        // getNextStartedActivity consumes the queued intents in order, so each call checks the
        // next screen started after the previous check.
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void bucketPhotosListedOpenedSharedAndDeleted() throws Exception {
        Robolectric.setupContentProvider(SysHelperTest.MediaProvider.class, MediaStore.AUTHORITY);
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        // The folder path is the cache directory with a trailing slash.
        SysHelper.init(main, "com.sytetra.android.BeMakeup", main.getCacheDir().getPath() + "/");
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        SysHelper.saveImageGallery(bmp, "Photo_1.png", 1, 0);
        SysHelper.saveImageGallery(bmp, "Photo_2.png", 1, 0);
        SysHelper.saveImageGallery(bmp, "Photo_3.png", 1, 0);
        // The grid's cell size is worked out from this width; 320 must leave room for all three
        // cells in one row, as checked below.
        AppMain.screenWidth = 320;
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(main).build());

        GalleryPhotos gallery = Robolectric.buildActivity(GalleryPhotos.class).setup().get();
        // The adapter is set once the photos have been read in the background; this polls up to
        // 300 times at 10 ms, about 3 s, idling the main looper each time.
        for (int i = 0; i < 300 && gallery.adapter == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, gallery.gridView.getAdapter().getCount());
        assertEquals("three photos in one row", gallery.gridView.getChildAt(0).getTop(), gallery.gridView.getChildAt(2).getTop());

        // a tap opens the viewer on the photo's uri
        gallery.gridView.performItemClick(null, 1, 1);
        Intent viewer = started(gallery, ImageViewer.class);
        assertEquals(uri(1).toString(), viewer.getStringExtra("PhotoUri"));
        // The position travels as a string extra, so 1 arrives as "1".
        assertEquals("1", viewer.getStringExtra("Position"));
        menu(gallery, 0, ViewIds.menuView);
        assertEquals(uri(0).toString(), started(gallery, ImageViewer.class).getStringExtra("PhotoUri"));

        // Instagram and share send the photo itself
        menu(gallery, 1, ViewIds.menuShareInstagram);
        Intent insta = shadowOf(gallery).getNextStartedActivity();
        assertEquals("com.instagram.android", insta.getPackage());
        assertEquals(uri(1), insta.getParcelableExtra(Intent.EXTRA_STREAM));
        menu(gallery, 1, ViewIds.menuShare);
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(uri(1), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        // delete asks first, then removes the photo from the grid and the bucket
        Uri kept = uri(1);
        menu(gallery, 0, ViewIds.menuDelete);
        Dialog ask = ShadowDialog.getLatestDialog();
        // btnRight is the confirming button of the ask dialog.
        ask.findViewById(ViewIds.btnRight).performClick();
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(2, gallery.gridView.getAdapter().getCount());
        assertEquals(kept, uri(0));
        // Querying the provider directly shows the row itself was removed, not only the entry in
        // the grid's list.
        try (Cursor cursor = main.getContentResolver().query(SysHelper.galleryUri, null, null, null, null)) {
            assertEquals(2, cursor.getCount());
        }

        gallery.findViewById(ViewIds.btnBack).performClick();
        assertEquals(true, gallery.isFinishing());
    }
}
