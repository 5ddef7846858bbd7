package epic.mychart.android.library.customviews;

/**
 * Told when the images of an {@link InlineWebView}'s content have loaded, so its size is final.
 */
public interface ImagesLoadedListener
{
    /**
     * Called after the content's images have loaded, when its height can be measured.
     */
    void onImagesLoaded();
}
