/*
 * Loads images for image requests and reports each outcome to an ImageCallback. A request is
 * checked first; cacheable and provider requests are then looked up in BitmapCache, and only a
 * miss starts a ServiceTask. Provider images take one of two network routes: a blob post parsed by
 * BlobResponseCallback, or a sized fetch by image ID handled by BitmapResponseCallback. Each
 * failed bitmap fetch adds its image ID to a shared static set, and later requests for that ID are
 * refused without any network call.
 */
package epic.mychart.android.library.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Size;

import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

public class ImageLoader {
    /**
     * Size requested for provider photos fetched by image ID; the other fetches pass 0 by 0
     * through fetchImage.
     */
    private final static Size thumbnailSize = new Size(400, 400);
    /**
     * Image IDs whose bitmap fetch failed or returned null. The set is static and shared by every
     * load, and nothing here removes entries, so an ID that fails once is refused by the
     * loadability checks from then on.
     */
    private final static Set<String> failedIds = new HashSet<>();

    /**
     * Never reads or fills the cache. A request that cannot be loaded gets onImageError right
     * away, during this call; otherwise the result arrives later through BitmapResponseCallback.
     */
    public static void loadImage(Context context, ImageIdentity request, ImageCallback callback) {
        if (!isLoadable(request)) {
            if (callback != null) {
                callback.onImageError(request);
            }

            return;
        }

        fetchImage(context, request, callback, false);
    }

    /**
     * On a cache hit the callback runs during this call with the cached drawable. On a miss the
     * image is fetched and the drawable is stored under getCacheKey.
     */
    public static void loadCacheableImage(Context context, CacheableImage request, ImageCallback callback) {
        if (!isLoadable(request)) {
            if (callback != null) {
                callback.onImageError(request);
            }

            return;
        }

        if (BitmapCache.contains(request.getCacheKey())) {
            BitmapDrawable drawable = BitmapCache.get(request.getCacheKey());
            if (callback != null) {
                callback.onImageLoaded(drawable, request);
            }

            return;
        }

        fetchImage(context, request, callback, true);
    }

    public static void loadProviderImage(Context context, ProviderImage request, ImageCallback callback) {
        if (!isLoadable(request)) {
            if (callback != null) {
                callback.onImageError(request);
            }

            return;
        }

        if (BitmapCache.contains(request.getCacheKey())) {
            BitmapDrawable drawable = BitmapCache.get(request.getCacheKey());
            if (callback != null) {
                callback.onImageLoaded(drawable, request);
            }

            return;
        }

        // The blob route needs both the request's own support flag and the session's
        // PROVIDER_PHOTOS feature. Otherwise the photo is fetched by image ID at 400 by 400 and
        // cached.
        boolean blobSupported = Session.hasFeature2016(AuthenticateResponse.PreferenceFlags.PROVIDER_PHOTOS);

        if (request.isBlobSupported() && blobSupported) {
            fetchProviderBlob(context, request, callback);
        } else {
            fetchImageSized(context, request, callback, true, thumbnailSize);
        }
    }

    /**
     * ProviderImage is tested before CacheableImage because it extends CacheableImage; reversing
     * the order would apply the weaker cacheable rules to provider requests. A null request is not
     * loadable.
     */
    public static boolean isLoadable(ImageIdentity request) {
        if (request == null) {
            return false;
        }

        if (request instanceof ProviderImage) {
            return isProviderLoadable((ProviderImage) request);
        } else if (request instanceof CacheableImage) {
            return isCacheableLoadable((CacheableImage) request);
        } else {
            return isFetchable(request);
        }
    }

    private static void fetchImage(Context context, ImageIdentity request, ImageCallback callback, boolean useCache) {
        Size requestSize = new Size(0, 0);
        fetchImageSized(context, request, callback, useCache, requestSize);
    }

    /**
     * All fetches by image ID go through here, so every one shares BitmapResponseCallback and its
     * failedIds bookkeeping.
     */
    private static void fetchImageSized(Context context, ImageIdentity request, ImageCallback callback,
                                        boolean useCache, Size size) {
        BitmapResponseCallback bitmapCallback = new BitmapResponseCallback(context, request, callback, useCache);
        ServiceTask<Bitmap> imageTask = new ServiceTask<>(bitmapCallback);
        imageTask.getImageFromUrl(request.getImageId(), size.getWidth(), size.getHeight(), true);
    }

    /**
     * setService has to run before post so that the request goes to the 2016 service. An
     * IOException from building or posting the request XML is reported to the callback during this
     * call.
     */
    private static void fetchProviderBlob(final Context context, final ProviderImage request, final ImageCallback callback) {
        BlobResponseCallback blobCallback = new BlobResponseCallback(context, request, callback);

        ServiceTask<String> blobTask = new ServiceTask<>(blobCallback);
        blobTask.setService(ServiceTask.ServiceVersion.MyChart_2016_Service);

        ProviderBlobRequest blobRequest = new ProviderBlobRequest(request.getProviderId(), request.getOrganization());
        try {
            blobTask.post("Shared/GetProviderBlobPhoto", blobRequest.buildRequestXml(), Session.getLocalUserIndex(), true);
        } catch (IOException e) {
            if (callback != null) {
                callback.onImageError(request);
            }
        }
    }

    private static boolean isFetchable(ImageIdentity request) {
        return !TextHelper.isNullOrEmpty(request.getImageId()) &&
                !failedIds.contains(request.getImageId());
    }

    /**
     * An empty cache key is rejected first because a successful fetch stores its result under that
     * key.
     */
    private static boolean isCacheableLoadable(CacheableImage request) {
        if (TextHelper.isNullOrEmpty(request.getCacheKey())) {
            return false;
        }

        return !TextHelper.isNullOrEmpty(request.getImageId()) &&
                !failedIds.contains(request.getImageId());
    }

    /**
     * Blob-capable requests are judged only by their provider ID; their image ID and failedIds are
     * not consulted.
     */
    private static boolean isProviderLoadable(ProviderImage request) {
        if (TextHelper.isNullOrEmpty(request.getCacheKey())) {
            return false;
        }

        if (request.isBlobSupported()) {
            return !TextHelper.isNullOrEmpty(request.getProviderId());
        }

        return !TextHelper.isNullOrEmpty(request.getImageId()) &&
                !failedIds.contains(request.getImageId());
    }

    /**
     * useCache is true only when called from loadCacheableImage and loadProviderImage. Both pass a
     * CacheableImage, so the cast in onSuccess holds.
     */
    private static class BitmapResponseCallback implements ServiceCallback<Bitmap> {
        private Context context;
        private ImageIdentity request;
        private ImageCallback callback;
        private boolean useCache;

        private BitmapResponseCallback(Context context, ImageIdentity request, ImageCallback callback, boolean useCache) {
            this.context = context;
            this.request = request;
            this.callback = callback;
            this.useCache = useCache;
        }

        @Override
        public void onSuccess(Bitmap response) {
            // A null bitmap counts as a failure, so its image ID is also added to failedIds.
            if (response == null) {
                onFailure(null);
                return;
            }

            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), response);
            if (useCache) {
                BitmapCache.put(((CacheableImage)request).getCacheKey(), drawable);
            }
            if (callback != null) {
                callback.onImageLoaded(drawable, request);
            }
        }

        @Override
        public void onFailure(ServiceResult result) {
            // Recording the ID here makes isLoadable return false for any later request with the
            // same image ID.
            failedIds.add(request.getImageId());

            if (callback != null) {
                callback.onImageError(request);
            }
        }
    }

    /**
     * Handles the XML reply to the blob post. On success it always caches the drawable under the
     * request's cache key.
     */
    private static class BlobResponseCallback implements ServiceCallback<String> {
        private Context context;
        private ProviderImage request;
        private ImageCallback callback;

        private BlobResponseCallback(Context context, ProviderImage request, ImageCallback callback) {
            this.context = context;
            this.request = request;
            this.callback = callback;
        }

        @Override
        public void onSuccess(String response) {
            if (response == null) {
                onFailure(null);
                return;
            }

            ProviderBlobImageResponse blobResponse = new ProviderBlobImageResponse();
            try {
                // A malformed reply is handled as a failure rather than passed on as an exception.
                blobResponse.parseXml(XmlUtils.createParser(response), "GetProviderPhotoBlobResponse");
            } catch (XmlPullParserException | IOException e) {
                onFailure(null);
                return;
            }

            BitmapDrawable drawable = blobResponse.toDrawable(context);
            BitmapCache.put(request.getCacheKey(), drawable);
            if (callback != null) {
                callback.onImageLoaded(drawable, request);
            }
        }

        @Override
        public void onFailure(ServiceResult serviceResult) {
            // Unlike the bitmap path, this adds nothing to failedIds, so a later request for the
            // same provider is sent again.
            if (callback != null) {
                callback.onImageError(request);
            }
        }
    }
}
