// Stand-in for the renamed Universal Image Loader's ImageLoaderConfiguration (com.imageloader.core): a thin
// adapter around the real Universal Image Loader 1.9.5 configuration and its builder.
package com.imageloader.core;

import android.content.Context;

import com.imageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public final class ImageLoaderConfiguration {
    final com.nostra13.universalimageloader.core.ImageLoaderConfiguration config;

    private ImageLoaderConfiguration(com.nostra13.universalimageloader.core.ImageLoaderConfiguration config) {
        this.config = config;
    }

    public static class Builder {
        private final com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder builder;

        public Builder(Context context) {
            builder = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(context);
        }

        // memoryCacheExtraOptions(maxWidth, maxHeight)
        public Builder h(int maxImageWidth, int maxImageHeight) {
            builder.memoryCacheExtraOptions(maxImageWidth, maxImageHeight);
            return this;
        }

        // diskCacheExtraOptions(maxWidth, maxHeight, processor)
        public Builder c(int maxImageWidth, int maxImageHeight, BitmapProcessor processor) {
            builder.diskCacheExtraOptions(maxImageWidth, maxImageHeight, processor);
            return this;
        }

        // threadPoolSize(size)
        public Builder j(int threadPoolSize) {
            builder.threadPoolSize(threadPoolSize);
            return this;
        }

        // denyCacheImageMultipleSizesInMemory()
        public Builder b() {
            builder.denyCacheImageMultipleSizesInMemory();
            return this;
        }

        // diskCacheFileNameGenerator(generator)
        public Builder d(FileNameGenerator fileNameGenerator) {
            builder.diskCacheFileNameGenerator(fileNameGenerator);
            return this;
        }

        // tasksProcessingOrder(type)
        public Builder i(QueueProcessingType type) {
            builder.tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.valueOf(type.name()));
            return this;
        }

        // build()
        public ImageLoaderConfiguration a() {
            return new ImageLoaderConfiguration(builder.build());
        }
    }
}
