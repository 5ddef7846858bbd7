/*
 * Identifies an image by the ID that ImageLoader fetches and records when a fetch fails.
 */
package epic.mychart.android.library.images;

public interface ImageIdentity {
    String getImageId();
}
