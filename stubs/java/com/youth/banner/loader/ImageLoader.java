// Stand-in for com.youth.banner.loader.ImageLoader of the Banner 1.x library (not served here).
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

/**
 * Puts one banner item (a path, url or resource) into the banner's ImageView.
 */
public abstract class ImageLoader {

    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
