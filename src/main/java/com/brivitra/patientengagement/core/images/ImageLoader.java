package com.brivitra.patientengagement.core.images;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;
import android.util.Size;
import android.webkit.URLUtil;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.BitmapUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.HashSet;

/**
 * Handles loading an image from any supported source and caching the result for later loads
 */
public class ImageLoader
{
    /**
     * Sampling target, used only for provider images that load by URL.
     */
    private final static Size thumbnailSize = new Size(400, 400);
    /**
     * One eighth of the maximum heap, measured in KB. For example, a 256 MB heap gives 262144 KB
     * and a cache limit of 32768.
     */
    private final static int maxMemoryKb = (int)(Runtime.getRuntime().maxMemory() / 1024);
    private final static int cacheSize = maxMemoryKb / 8;
    private static URLImageWebServiceAPI urlImageService = URLImageWebServiceAPI.getInstance();
    private static IBlobImageWebServiceAPI blobImageService = GeneratedBlobImageWebServiceAPI.getInstance();
    private static LruCache<String, BitmapDrawable> imageCache = new LruCache<String, BitmapDrawable>(cacheSize)
    {
        @Override
        protected int sizeOf(String key, BitmapDrawable value)
        {
            // Entries are measured in KB to match cacheSize
            return value.getBitmap() == null ? 1 : Math.max(1, value.getBitmap().getByteCount() / 1024);
        }
    };
    /**
     * Failed URLs and blob provider IDs are recorded here and never removed in this class. For the
     * life of the process, isLoadable rejects them without making another request.
     */
    private static HashSet<String> failedUrls = new HashSet<>();
    private static HashSet<String> failedProviderIds = new HashSet<>();

    /**
     * Checks if an image can likely be loaded for this data source and returns the result
     *
     * @param imageDataSource The image data source to check if loadable
     * @param patientContext  The patient context the image should be loaded with
     * @return true if an image can likely be loaded for imageDataSource
     */
    public static boolean canLoad(IImageDataSource imageDataSource, PatientContext patientContext)
    {
        return isLoadable(imageDataSource, patientContext);
    }

    /**
     * Loads a bitmap for a given image data source. The listener is told of either the loaded image or the failure.
     *
     * @param context         A context used to create the drawable
     * @param imageDataSource The image data source to load the image from
     * @param listener        An image loader listener to deliver events to about the state of the load request
     */
    public static void loadImage(Context context, IImageDataSource imageDataSource, IImageLoaderListener listener)
    {
        loadImage(context, imageDataSource, listener, null);
    }

    /**
     * Loads a bitmap for a given image data source. The listener is told of either the loaded image or the failure.
     *
     * @param context         A context used to create the drawable
     * @param imageDataSource The image data source to load the image from
     * @param listener        An image loader listener to deliver events to about the state of the load request
     * @param patientContext  Patient context used for identifying patient if needed to fetch provider photo
     */
    public static void loadImage(final Context context, final IImageDataSource imageDataSource, final IImageLoaderListener listener, PatientContext patientContext)
    {
        // An unloadable source fails synchronously, before any request is made.
        if (!canLoad(imageDataSource, patientContext))
        {
            listener.onImageLoadFailed(imageDataSource);
            return;
        }

        // Use the image directly if it is local or already cached
        if (imageDataSource instanceof LocalImageDataSource)
        {
            listener.onImageLoaded(((LocalImageDataSource)imageDataSource).getBitmapDrawable(), imageDataSource);
            return;
        }
        else if (imageDataSource instanceof ICacheableImageDataSource)
        {
            // A cache hit is delivered synchronously, with no network request.
            String cachedImageKey = getCacheKey((ICacheableImageDataSource)imageDataSource);
            if (!StringUtils.isNullOrEmpty(cachedImageKey))
            {
                BitmapDrawable cachedImage = imageCache.get(cachedImageKey);
                if (cachedImage != null)
                {
                    listener.onImageLoaded(cachedImage, imageDataSource);
                    return;
                }
            }
        }

        // OK, so we must need to load an image. And we know we can make a network request
        loadImageInternal(context, imageDataSource, new ILoadingListener()
        {
            @Override
            public void onLoaded(BitmapDrawable bitmap)
            {
                // Finally got the bitmap. Put it in the cache
                if (imageDataSource instanceof ICacheableImageDataSource)
                {
                    // The key is recomputed when the load finishes, so it reflects the
                    // organization context at that moment. It can differ from the key checked
                    // before the load started.
                    String cachedImageKey = getCacheKey((ICacheableImageDataSource)imageDataSource);
                    if (!StringUtils.isNullOrEmpty(cachedImageKey))
                    {
                        imageCache.put(cachedImageKey, bitmap);
                    }
                }
                listener.onImageLoaded(bitmap, imageDataSource);
            }

            @Override
            public void onFailed()
            {
                // Blob failures are recorded by provider ID and all other failures by image URL.
                // These are the same sets that isLoadable checks.
                if (imageDataSource instanceof IProviderImageDataSource && ((IProviderImageDataSource)imageDataSource).hasImageOnBlob())
                    failedProviderIds.add(((IProviderImageDataSource)imageDataSource).getProviderID());
                else
                    failedUrls.add(imageDataSource.getImageURL());
                listener.onImageLoadFailed(imageDataSource);
            }
        }, patientContext);
    }

    /**
     * Checks run in this order: local drawable, cache key, blob photo, URL. A blob source is
     * decided entirely by the blob checks and never falls through to its URL.
     */
    private static boolean isLoadable(IImageDataSource imageDataSource, PatientContext patientContext)
    {
        // A local image is loadable if it holds a drawable
        if (imageDataSource instanceof LocalImageDataSource)
        {
            return ((LocalImageDataSource)imageDataSource).getBitmapDrawable() != null;
        }

        // Without a cache key the image can't be loaded
        if (imageDataSource instanceof ICacheableImageDataSource)
        {
            String cachedImageKey = getCacheKey((ICacheableImageDataSource)imageDataSource);
            if (StringUtils.isNullOrEmpty(cachedImageKey))
            {
                return false;
            }
        }

        // Can we load the photo from blob?
        if(imageDataSource instanceof IProviderImageDataSource)
        {
            IProviderImageDataSource imageDataSourceProviderPhotoFromBlob = ((IProviderImageDataSource)imageDataSource);
            if (imageDataSourceProviderPhotoFromBlob.hasImageOnBlob())
            {
                // Blob photos need a patient context whose organization has PROVIDER_PHOTOS
                // available.
                if (patientContext == null || patientContext.getOrganization() == null || !patientContext.getOrganization().supportsFeature(SupportedFeature.PROVIDER_PHOTOS))
                    return false;
                if (StringUtils.isNullOrEmpty(imageDataSourceProviderPhotoFromBlob.getProviderID()) || failedProviderIds.contains(imageDataSourceProviderPhotoFromBlob.getProviderID()))
                    return false;
                return true;
            }
        }

        // Must be a URL image. Can we load from a URL
        return !StringUtils.isNullOrEmpty(imageDataSource.getImageURL()) && URLUtil.isValidUrl(imageDataSource.getImageURL()) && !failedUrls.contains(imageDataSource.getImageURL());
    }

    private static void loadImageInternal(final Context context, final IImageDataSource imageDataSource, final ILoadingListener listener, PatientContext patientContext)
    {
        if(imageDataSource instanceof IProviderImageDataSource)
        {
            IProviderImageDataSource imageDataSourceWithBlob = ((IProviderImageDataSource)imageDataSource);
            if(imageDataSourceWithBlob.hasImageOnBlob())
            {
                // A blob source never falls back to its URL. Without a patient context it simply
                // fails.
                if (patientContext != null)
                {
                    loadFromBlob(context, imageDataSourceWithBlob, patientContext, listener);
                }
                else
                {
                    listener.onFailed();
                }
                return;
            }
        }

        loadFromUrl(context, imageDataSource, listener);
    }

    private static void loadFromUrl(final Context context, final IImageDataSource imageDataSource, final ILoadingListener listener)
    {
        //Determine a size at which to create the normal thumbnail. If not a ProviderImageDataSource, just don't sample
        final Size imageSize = (imageDataSource instanceof IProviderImageDataSource) ? thumbnailSize : null;

        final WebService<BitmapUtil.DecodedBitmap> loadImageService = urlImageService.createRequest(imageDataSource.getImageURL(), imageSize);
        loadImageService.setOnCompleteListener(new OnWebServiceCompleteListener<BitmapUtil.DecodedBitmap>()
        {
            @Override
            public void onWebServiceComplete(BitmapUtil.DecodedBitmap response)
            {
                handleBitmap(response);
            }

            public void handleBitmap(BitmapUtil.DecodedBitmap bitmap)
            {
                if (bitmap == null)
                {
                    listener.onFailed();
                }
                else if (bitmap.hasBitmap())
                {
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap.getBitmap());
                    listener.onLoaded(drawable);
                }
                else if (bitmap.requiresAnotherPass())
                {
                    // Run the request again with a processor that continues from this result
                    loadImageService.setResponseProcessor(new ImageResponseProcessor(bitmap, imageSize));
                    loadImageService.setOnCompleteListener(new OnWebServiceCompleteListener<BitmapUtil.DecodedBitmap>()
                    {
                        @Override
                        public void onWebServiceComplete(BitmapUtil.DecodedBitmap nestedResult)
                        {
                            handleNestedBitmap(nestedResult);
                        }

                        public void handleNestedBitmap(BitmapUtil.DecodedBitmap nestedResult)
                        {
                            if (nestedResult != null && nestedResult.hasBitmap())
                            {
                                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), nestedResult.getBitmap());
                                listener.onLoaded(drawable);
                            }
                            else
                            {
                                listener.onFailed();
                            }
                        }
                    });
                    loadImageService.execute();
                }
                else
                {
                    listener.onFailed();
                }
            }
        });

        loadImageService.setOnErrorListener(new OnWebServiceErrorListener()
        {
            @Override
            public void onWebServiceError(WebServiceFailedException exception)
            {
                listener.onFailed();
            }
        });
        loadImageService.execute();
    }

    private static void loadFromBlob(final Context context, final IProviderImageDataSource imageDataSource, final PatientContext patientContext, final ILoadingListener listener)
    {
        // With no organization, the organization ID is sent as null and IsExternal as false.
        blobImageService.getProviderBlobPhoto(patientContext, imageDataSource.getProviderID(), imageDataSource.getOrganization() == null ? null : imageDataSource.getOrganization().getOrganizationID(), imageDataSource.getOrganization() != null && imageDataSource.getOrganization().isExternal(), imageDataSource.isProviderIdEncrypted()).setOnCompleteListener(new OnWebServiceCompleteListener<ProviderBlobPhotoResponse>()
        {
            @Override
            public void onWebServiceComplete(ProviderBlobPhotoResponse response)
            {
                handleResponse(response);
            }

            public void handleResponse(ProviderBlobPhotoResponse response)
            {
                if(response != null)
                {
                    BitmapDrawable drawable = response.toDrawable(context);
                    if (drawable != null)
                    {
                        listener.onLoaded(drawable);
                    }
                    else
                    {
                        listener.onFailed();
                    }
                }
                else
                {
                    listener.onFailed();
                }
            }
        }).setOnErrorListener(new OnWebServiceErrorListener()
                              {
                                  @Override
                                  public void onWebServiceError(WebServiceFailedException exception)
                                  {
                                      listener.onFailed();
                                  }
                              }
        ).execute();
    }

    /**
     * Key formats are "ORG|<org>|Provider|<id>" for blob photos and "ORG|<org>|<url>" or the bare
     * URL for URL images. For example, organization "A1" and provider "77" give
     * "ORG|A1|Provider|77". Returns null when a blob photo has no provider ID or no organization,
     * or when there is no URL.
     */
    static String getCacheKey(ICacheableImageDataSource imageDataSource)
    {
        String organizationKey = null;
        if (ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null)
            organizationKey = ContextProvider.getInstance().getOrganizationContext().getOrganization().getOrganizationId();

        if (imageDataSource instanceof IProviderImageDataSource)
        {
            IProviderImageDataSource providerImage = (IProviderImageDataSource)imageDataSource;
            if (providerImage.hasImageOnBlob())
            {
                if (StringUtils.isNullOrEmpty(providerImage.getProviderID()))
                    return null;

                // For an external provider organization, the provider's own organization replaces
                // the current context's organization in the key.
                if (providerImage.getOrganization() != null && providerImage.getOrganization().isExternal())
                    organizationKey = providerImage.getOrganization().getOrganizationID();

                if (!StringUtils.isNullOrEmpty(organizationKey))
                    return getOrganizationPrefix(organizationKey) + "Provider|" + providerImage.getProviderID();

                //A provider image without an organization gets no key
                return null;
            }
        }

        if (StringUtils.isNullOrEmpty(imageDataSource.getImageURL()))
            return null;

        // Without an organization the URL alone is the key
        if (StringUtils.isNullOrEmpty(organizationKey))
            return imageDataSource.getImageURL();

        return getOrganizationPrefix(organizationKey) + imageDataSource.getImageURL();
    }

    private static String getOrganizationPrefix(String organizationID)
    {
        return "ORG|" + organizationID + "|";
    }

    /**
     * Internal callback. Every path in this class ends a load with exactly one onLoaded or
     * onFailed call.
     */
    private interface ILoadingListener
    {
        void onLoaded(BitmapDrawable bitmap);

        void onFailed();
    }
}
