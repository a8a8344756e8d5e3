/*
 * Checks that the grid adapter of GalleryPhotos loads a cell's thumbnail from a PhotoItem's file
 * uri through the shared ImageLoader and hides the cell's progress bar when done. A 40x30 red PNG
 * written to the cache directory is made the only entry of the static photos list, then the test
 * polls the main looper until the cell's image view gets a drawable. Native graphics mode gives
 * real PNG encoding and decoding, so the loaded width and colour can be checked.
 */
package com.sytetra.android.BeMakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.sytetra.android.BeMakeup.libapi.PhotoItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryThumbnailTest {
    @Test
    public void adapterLoadsThumbnailFromPhotoUri() throws Exception {
        GalleryPhotos gallery = Robolectric.buildActivity(GalleryPhotos.class).setup().get();
        // the loader set up as AppMain.initApp does
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(gallery).memoryCacheExtraOptions(170, 170)
                .diskCacheExtraOptions(256, 256, null).threadPoolSize(3).denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO).build());

        File file = new File(gallery.getCacheDir(), "photo.png");
        Bitmap src = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            src.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PhotoItem item = new PhotoItem();
        item.uri = Uri.fromFile(file);
        // photos is static and may already hold entries from the activity's own load or an earlier
        // test, so it is emptied first.
        GalleryPhotos.photos.clear();
        GalleryPhotos.photos.add(item);

        View row = gallery.adapter.getView(0, null, gallery.gridView);
        ImageView thumb = row.findViewById(ViewIds.imgThumb);
        // Loading runs on the loader's threads and the result is posted to the main looper; this
        // waits up to 200 times 25 ms, about 5 s.
        for (int i = 0; i < 200 && thumb.getDrawable() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNotNull(thumb.getDrawable());
        Bitmap shown = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        // The source width comes back unscaled; 40 is below the 170 limit given to
        // memoryCacheExtraOptions.
        assertEquals(40, shown.getWidth());
        // (20, 15) is the middle of the 40x30 source.
        assertEquals(Color.RED, shown.getPixel(20, 15));
        assertEquals(View.GONE, row.findViewById(ViewIds.progressBar).getVisibility());
    }
}
