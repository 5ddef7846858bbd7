package epic.mychart.android.library.customviews;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import epic.mychart.android.library.customobjects.CircularAvatarDrawable;
import epic.mychart.android.library.images.ImageCallback;
import epic.mychart.android.library.images.ImageIdentity;
import epic.mychart.android.library.images.ImageLoader;
import epic.mychart.android.library.images.ProviderImage;
import epic.mychart.android.library.images.ProviderPhotoFeature;

/**
 * A round provider portrait: the provider's initial until the photo has loaded, then the photo.
 */
public class ProviderImageView extends AppCompatImageView
{
    /**
     * The image whose photo this view waits for; a recycled view that was bound to another image
     * in the meantime ignores the late photo.
     */
    private ProviderImage mImage;

    public ProviderImageView(Context context)
    {
        super(context);
    }

    public ProviderImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ProviderImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @return Whether provider photos are on and the image can be fetched.
     */
    public static boolean canLoadImage(ProviderImage image)
    {
        return ProviderPhotoFeature.isEnabled() && ImageLoader.isLoadable(image);
    }

    /**
     * Shows the initial of the name, then loads the provider's photo into the view.
     *
     * @param image The provider photo to load.
     * @param name  The provider's name, whose initial shows until the photo has loaded.
     */
    public void loadImage(ProviderImage image, String name)
    {
        // Set before the request starts, so a callback for an image bound earlier fails the check
        // below.
        mImage = image;
        // A new avatar on every call, so a late photo only ever reaches the drawable of its own
        // binding.
        final CircularAvatarDrawable avatar = CircularAvatarDrawable.createWithName(getContext(), null, name);
        setImageDrawable(avatar);
        // With photos off or an image that cannot be fetched, the initial stays for good.
        if (!canLoadImage(image))
        {
            return;
        }
        ImageLoader.loadProviderImage(getContext(), image, new ImageCallback()
        {
            @Override
            public void onImageLoaded(BitmapDrawable drawable, ImageIdentity request)
            {
                // Compared by reference: only the very object last passed to loadImage counts, not
                // an equal one.
                if (request == mImage)
                {
                    // The photo goes into the avatar already shown, so a redraw is enough and the
                    // round shape is kept.
                    avatar.setThumbnail(drawable.getBitmap());
                    invalidate();
                }
            }

            @Override
            public void onImageError(ImageIdentity request)
            {
                // Without a photo the initial is shown.
                if (request == mImage)
                {
                    setImageDrawable(avatar);
                }
            }
        });
    }
}
