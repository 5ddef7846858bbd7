package epic.mychart.android.library.customviews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import epic.mychart.android.library.utilities.TextHelper;

/**
 * Shows a photo, scaled down to the screen.
 */
public class PhotoViewerActivity extends AttachmentViewerActivity
{
    private static final String EXTRA_FILE_NAME = ".customviews.PhotoViewerActivity#EXTRA_FILE_NAME";

    /**
     * Creates an intent that shows the photo.
     *
     * @param path       The photo file.
     * @param allowSave  Whether the user may save the photo.
     * @param allowShare Whether the user may share the photo with another app.
     * @param dcsId      The id of the photo, recorded when it is saved.
     * @param fileName   The name of the photo's file, the title when there is no label.
     * @param label      The screen title.
     */
    public static Intent createIntent(Context context, String path, boolean allowSave, boolean allowShare, String dcsId, String fileName, String label)
    {
        Intent intent = new Intent(context, PhotoViewerActivity.class);
        intent.putExtra(EXTRA_PATH, path);
        // A null or empty label falls back to the file name as the screen title.
        intent.putExtra(EXTRA_TITLE, TextHelper.isNullOrEmpty(label) ? fileName : label);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_ALLOW_SAVE, allowSave);
        intent.putExtra(EXTRA_ALLOW_SHARE, allowShare);
        intent.putExtra(EXTRA_DCS_ID, dcsId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        // The file name, not the title, is what a screen reader announces for the photo.
        imageView.setContentDescription(getIntent().getStringExtra(EXTRA_FILE_NAME));
        setContentView(imageView);
        // The decode reads the path after super.onCreate, so the base class has read the intent by
        // then.
        imageView.setImageBitmap(decodeForScreen(getPath()));
    }

    /**
     * Decodes the photo at the power of two scale that still covers the screen, so a large photo
     * does not use up the memory.
     */
    private Bitmap decodeForScreen(String path)
    {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the size into outWidth and outHeight; it allocates no pixels
        // and returns null.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int longestScreenSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int longestPhotoSide = Math.max(bounds.outWidth, bounds.outHeight);
        int sampleSize = 1;
        // Doubles while the halved photo still reaches the screen's longest side. A 4000 px photo
        // on a 1920 px screen gets 2 (2000 px), since 1000 px would fall short. A photo no larger
        // than the screen keeps 1.
        while (longestPhotoSide / (sampleSize * 2) >= longestScreenSide)
        {
            sampleSize *= 2;
        }
        // New options, so inJustDecodeBounds is off and this decode returns the pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
