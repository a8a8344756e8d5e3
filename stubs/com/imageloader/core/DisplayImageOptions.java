// Stand-in for the renamed Universal Image Loader's DisplayImageOptions (com.imageloader.core): a thin
// adapter around the real Universal Image Loader 1.9.5 display options and their builder.
package com.imageloader.core;

import android.graphics.Bitmap;

public final class DisplayImageOptions {
    final com.nostra13.universalimageloader.core.DisplayImageOptions options;

    private DisplayImageOptions(com.nostra13.universalimageloader.core.DisplayImageOptions options) {
        this.options = options;
    }

    public static class Builder {
        private final com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder =
                new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();

        // cacheInMemory(cache)
        public Builder c(boolean cacheInMemory) {
            builder.cacheInMemory(cacheInMemory);
            return this;
        }

        // cacheOnDisk(cache)
        public Builder d(boolean cacheOnDisk) {
            builder.cacheOnDisk(cacheOnDisk);
            return this;
        }

        // bitmapConfig(config)
        public Builder a(Bitmap.Config bitmapConfig) {
            builder.bitmapConfig(bitmapConfig);
            return this;
        }

        // build()
        public DisplayImageOptions b() {
            return new DisplayImageOptions(builder.build());
        }
    }
}
