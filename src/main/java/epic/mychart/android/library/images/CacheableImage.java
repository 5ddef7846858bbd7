/*
 * An image request that also supplies the key its loaded drawable is cached under.
 */
package epic.mychart.android.library.images;

public interface CacheableImage extends ImageIdentity {
    String getCacheKey();
}
