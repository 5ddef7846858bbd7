package epic.mychart.android.library.utilities;

import android.graphics.Bitmap;

/**
* A class with helper methods for Bitmap operations.
* */
public class BitmapUtils
{
    /**
     * Scales a Bitmap against a width of 1 and a height of maxDimen while maintaining the
     * aspect ratio.
     *
     * @param bm The Bitmap to resize.
     * @param maxDimen The height to scale against.
     * @return The scaled Bitmap, or the given one if it is null or maxDimen is 0.
     */
    static public Bitmap scaleToFit(Bitmap bm, int maxDimen)
    {
        return scaleToFit(bm, 1, maxDimen);
    }

    /**
     * Scales a Bitmap while maintaining the aspect ratio, so that its width reaches at least
     * maxWidth and its height at least maxHeight.
     *
     * @param bm The Bitmap to scale.
     * @param maxWidth The width to scale against.
     * @param maxHeight The height to scale against.
     * @return The scaled Bitmap, or the given one if it is null or a dimension is 0.
     */
    static public Bitmap scaleToFit(Bitmap bm, int maxWidth, int maxHeight)
    {
        // A zero dimension returns the bitmap unscaled rather than dividing by zero.
        if(bm == null ||  maxHeight == 0 || maxWidth == 0)
        {
            return bm;
        }

        // Use the smaller of the width and height ratios as the scale factor
        float scaleFactor = Math.min((float) bm.getWidth() / maxWidth, (float) bm.getHeight() / maxHeight);

        // The casts truncate, so a result can fall one pixel short. A negative target produces a
        // negative size, which createScaledBitmap rejects.
        return scaleBitmap(bm, (int)(bm.getWidth()/scaleFactor), (int)(bm.getHeight()/scaleFactor));
    }

    /**
     * Scales a Bitmap to the requested sizes.
     *
     * @param bm The Bitmap to scale.
     * @param newWidth The new width for the Bitmap.
     * @param newHeight The new height for the Bitmap.
     * @return The scaled Bitmap.
     */
    static public Bitmap scaleBitmap(Bitmap bm, int newWidth, int newHeight)
    {
        if(bm == null)
        {
            return bm;
        }

        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    }
}
