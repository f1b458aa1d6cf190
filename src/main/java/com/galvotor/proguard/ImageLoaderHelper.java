/*
 * Sets up the Universal Image Loader singleton on first use, with a 5-thread pool and a disk cache
 * under the app's "fi/imagecache/" directory. It also provides one shared set of display options
 * that caches images on disk only.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class ImageLoaderHelper {

    public static DisplayImageOptions displayOptions;

    public static ImageLoader getImageLoader(Context context) {
        // Double-checked locking: the outer check avoids taking the lock once the loader is set
        // up, and the inner check stops two threads from both calling init.
        if (!ImageLoader.getInstance().isInited()) {
            synchronized (ImageLoaderHelper.class) {
                if (!ImageLoader.getInstance().isInited()) {
                    File cacheDir = StorageUtils.getOwnCacheDirectory(context, "fi/imagecache/");
                    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                            .diskCacheSize(10 * 1024 * 1024).diskCache(new UnlimitedDiskCache(cacheDir)).threadPoolSize(5).build();
                    ImageLoader.getInstance().init(config);
                }
            }
        }

        return ImageLoader.getInstance();
    }

    /**
     * Built lazily without a lock, so concurrent first calls may each build options before one
     * instance is kept. It uses ALPHA_8 bitmaps and no memory cache.
     */
    public static DisplayImageOptions getDisplayOptions() {
        if (displayOptions == null) {
            displayOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.ALPHA_8)
                    .cacheInMemory(false).cacheOnDisk(true).build();
        }
        return displayOptions;
    }
}
