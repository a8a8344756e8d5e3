// Stand-in for the renamed Universal Image Loader's ImageLoader (com.imageloader.core): a thin adapter
// that hands each call on to the real Universal Image Loader 1.9.5 (com.nostra13.universalimageloader).
package com.imageloader.core;

import android.widget.ImageView;

import loader.SimpleLoadingListener;

public class ImageLoader {
    private static volatile ImageLoader instance;

    private final com.nostra13.universalimageloader.core.ImageLoader loader =
            com.nostra13.universalimageloader.core.ImageLoader.getInstance();

    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) instance = new ImageLoader();
            }
        }
        return instance;
    }

    // init(configuration)
    public synchronized void f(ImageLoaderConfiguration configuration) {
        loader.init(configuration.config);
    }

    // displayImage(uri, imageView, options, listener)
    public void b(String uri, ImageView imageView, DisplayImageOptions options, SimpleLoadingListener listener) {
        loader.displayImage(uri, imageView, options.options, listener);
    }
}
