/*
 * Receives the outcome of an image load, each time paired with the request that produced it.
 */
package epic.mychart.android.library.images;

import android.graphics.drawable.BitmapDrawable;

public interface ImageCallback {
    void onImageLoaded(BitmapDrawable image, ImageIdentity request);
    void onImageError(ImageIdentity request);
}
