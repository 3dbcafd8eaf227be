/*
 * Sets up the shared Universal Image Loader once with the default configuration and passes display
 * requests to it; the library loads the image in the background and fills the view.
 */
package com.solrafen.snappii.common;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Loads images into views through Universal Image Loader.
 */
public class DrawableManager {

    public DrawableManager(Context context, FileManager fileManager) {
        // ImageLoader is a process-wide singleton; the guard stops a second manager from
        // initialising it again.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        }
    }

    public void fetchDrawableOnThread(String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView);
    }
}
