/** Stand-in for the youth Banner library (not served by any registry): fills a Banner's images. */
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {

    /** Shows the image {@code path} (one entry of the list given to setImages) in imageView. */
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
