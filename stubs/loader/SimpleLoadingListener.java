// Stand-in for the renamed Universal Image Loader's SimpleImageLoadingListener (package loader): a thin
// adapter on the real Universal Image Loader 1.9.5 listener that hands its events on to the renamed callbacks.
package loader;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class SimpleLoadingListener extends SimpleImageLoadingListener {
    // onLoadingComplete(imageUri, view, loadedImage)
    public void b(String imageUri, View view, Bitmap loadedImage) {
    }

    // onLoadingStarted(imageUri, view)
    public void c(String imageUri, View view) {
    }

    @Override
    public final void onLoadingStarted(String imageUri, View view) {
        c(imageUri, view);
    }

    @Override
    public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        b(imageUri, view, loadedImage);
    }
}
