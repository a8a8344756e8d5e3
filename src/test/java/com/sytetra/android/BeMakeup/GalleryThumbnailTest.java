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

import com.imageloader.core.ImageLoader;
import com.imageloader.core.ImageLoaderConfiguration;
import com.imageloader.core.assist.QueueProcessingType;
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
        ImageLoader.getInstance().f(new ImageLoaderConfiguration.Builder(gallery).h(170, 170).c(256, 256, null)
                .j(3).b().d(new b1.c_2()).i(QueueProcessingType.LIFO).a());

        File file = new File(gallery.getCacheDir(), "photo.png");
        Bitmap src = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            src.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PhotoItem item = new PhotoItem();
        item.uri = Uri.fromFile(file);
        GalleryPhotos.photos.clear();
        GalleryPhotos.photos.add(item);

        View row = gallery.adapter.getView(0, null, gallery.gridView);
        ImageView thumb = row.findViewById(ViewIds.imgThumb);
        for (int i = 0; i < 200 && thumb.getDrawable() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNotNull(thumb.getDrawable());
        Bitmap shown = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(20, 15));
        assertEquals(View.GONE, row.findViewById(ViewIds.progressBar).getVisibility());
    }
}
