package epic.mychart.android.library.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.EGL14;
import android.opengl.GLES10;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * A standardized class responsible for deciding the proper sample size to use when decoding a bitmap. The idea here
 * is to avoid instantiating a Bitmap fully into memory at full resolution whenever possible when an equivalent or
 * superior resolution could be used if scaled down.<br />
 * In other words, imagine a Bitmap that is 5000x5000. If we were to instantiate it directly we would immediately take
 * on a memory cost of 95 megabytes. But if the resulting image had a maximum dimension of 200 pixels, we could use a
 * sample size of 16 and produce a Bitmap that is only about 0.37 megabytes instead.
 *
 */
public final class BitmapSampler
{
    /**
     * Decodes the stream as a Bitmap, using the optimal sample size to do so. This is calculated to be the lowest
     * sample potentially still high enough to display the image while still as low as possible at the same time. Also
     * takes the device's maximum allowed texture size into account for images that need to render in OpenGL.<br />
     * The bounds are read first and the stream is then reset, so the same stream is used to decode the pixels with the
     * chosen sample size.
     *
     * @param stream    The {@link InputStream} to read data from.
     * @param maxWidth  The max width of the Bitmap to decode. Any value less than 1 indicates there is no max width.
     * @param maxHeight The max height of the Bitmap to decode. Any value less than 1 indicates there is no max height.
     * @param reuse     A previous {@link SampledBitmap} to reuse the sample size from, or null to calculate it freshly.
     *
     * @return A {@link SampledBitmap} containing the decoded bitmap, a {@link SampledBitmap} with only the sample size
     *         if the stream could not be reset, or null if the bounds could not be decoded.
     *
     * @throws IOException When something goes wrong while reading the stream.
     */
    public static SampledBitmap decodeSampled (final InputStream stream, final int maxWidth, final int maxHeight,
                                               SampledBitmap reuse)
            throws IOException
    {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        if (reuse == null || !reuse.isSampled())
        {
            // Determine the sample size we'll need from the image bounds
            if (stream.markSupported())
            {
                // The read limit is only what available() reports right now, so a stream that
                // returns fewer bytes than its full length here may fail to reset after the bounds
                // pass.
                stream.mark(stream.available());
            }

            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, opts);
            // BitmapFactory reports -1 for both out dimensions when the header cannot be parsed,
            // so null here means the data is not a readable image.
            if (opts.outHeight == -1 || opts.outWidth == -1)
            {
                return null; // Could not decode.
            }

            // Determine the sample size using those bounds
            int widthSampleSize, heightSampleSize;
            int sampleSize = 1;
            if (maxWidth > 0 || maxHeight > 0)
            {
                // Calculate as 'floor' first to get the most relaxed of the two sizes.
                if (maxWidth > 0)
                {
                    widthSampleSize = BitmapSampler.computeSampleSize(opts.outWidth, maxWidth);
                }
                else
                {
                    // With no width limit the width side must never win the Math.min below, so it
                    // is pinned to the largest int.
                    widthSampleSize = Integer.MAX_VALUE;
                }

                if (maxHeight > 0)
                {
                    heightSampleSize = BitmapSampler.computeSampleSize(opts.outHeight, maxHeight);
                    // Taking the smaller of the two floor sizes keeps both sampled dimensions at
                    // or above their targets. For a 4000x1000 image with limits 500x500, width
                    // gives 4 and height gives 1, so 1 is used.
                    sampleSize = Math.min(heightSampleSize, widthSampleSize);
                }
                else
                {
                    // Height has no limit here, so only the width size applies; the outer check
                    // guarantees maxWidth is positive in this branch.
                    sampleSize = widthSampleSize;
                }
            }

            // Make sure neither dimension exceeds the max texture size.
            // NOTE: assume square texture size (most are).
            final int imageDimensions = BitmapSampler.queryMaxTextureSize();
            widthSampleSize = BitmapSampler.computeSampleSizeCeil(opts.outWidth, imageDimensions);
            heightSampleSize = BitmapSampler.computeSampleSizeCeil(opts.outHeight, imageDimensions);
            // The texture limit only raises the sample size, never lowers it. For a 5000-pixel
            // side and a 2048 texture size, the ceil size is 4 (5000/4 = 1250), which overrides a
            // smaller display-based size.
            sampleSize = Math.max(sampleSize, Math.max(widthSampleSize, heightSampleSize));

            // The bitmap is left null so a caller can still reuse the sample size when the reset
            // below fails.
            reuse = new SampledBitmap(sampleSize, null);

            // Reset the stream
            try
            {
                stream.reset();
            }
            catch (final IOException ex)
            {
                // If we failed to reset, stop here.
                return reuse;
            }

            // Set the sample size and return the resulting Bitmap
            opts.inJustDecodeBounds = false;
        }

        // When a reused SampledBitmap is passed in, the bounds pass is skipped entirely and the
        // stream is decoded from its current position with the earlier sample size.
        opts.inSampleSize = reuse.getSampleSize();
        final Bitmap bitmap = BitmapFactory.decodeStream(stream, null, opts);

        return new SampledBitmap(reuse.getSampleSize(), bitmap);
    }

    // Calculates the largest sample size that keeps the sampled length at or above the given target size.
    private static int computeSampleSize (final int length, final int targetSize)
    {
        int sampleSize = 1;
        // A length already within the target, or a non-positive target, keeps a sample size of 1.
        if (targetSize > 0 && length > targetSize)
        {
            // Calculate the largest inSampleSize value that is a power of 2 and still large enough.
            int scaleIter = length / 2;
            // Halving the length first makes the loop stop one doubling early, so the result stays
            // at or above the target. For length 5000 and target 200: 2500/1=2500, ..., 2500/8=312
            // pass, 2500/16=156 fails, giving 16, and 5000/16 = 312.
            while (scaleIter / sampleSize >= targetSize)
            {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

    // Calculates the smallest sample size that keeps the sampled length at or below the given target size.
    private static int computeSampleSizeCeil (final int length, final int targetSize)
    {
        int sampleSize = 1;
        if (targetSize > 0 && length > targetSize)
        {
            // Calculate the smallest inSampleSize value that is a power of 2 and brings the length within the target.
            int scaleIter = length;
            // Unlike the floor variant, this uses the full length and a strict comparison, so the
            // sampled length ends up at or below the target. For 5000 and 2048: 5000, then 2500,
            // both above, and 1250 stops at 4.
            while (scaleIter / sampleSize > targetSize)
            {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

    // Checks the max allowed dimensions of an image for the device using OpenGL, falling back to 1024 when it cannot
    // be determined.
    private static int queryMaxTextureSize ()
    {
        final EGL10 egl = (EGL10)EGLContext.getEGL();
        final EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // The display has to be initialized before a config can be chosen; the version numbers
        // written into the array are not used.
        egl.eglInitialize(display, new int[2]);

        int maxTextureSize = 1024;
        final int[] intArray = new int[] {
                EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
                EGL10.EGL_LEVEL, 0,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                EGL10.EGL_NONE
        };

        final EGLConfig[] configs = new EGLConfig[1];
        final int[] eglConfigParams = new int[1];
        egl.eglChooseConfig(display, intArray, configs, 1, eglConfigParams);
        // No matching pbuffer config means no context can be made, so the 1024 fallback is
        // returned before anything needs cleanup.
        if (eglConfigParams[0] == 0)
        {
            return maxTextureSize;
        }

        final EGLContext context = egl.eglCreateContext(
                display,
                configs[0],
                EGL10.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 1, EGL10.EGL_NONE});

        // A small offscreen pbuffer is enough because the surface only exists so that the context
        // can be made current for the query.
        final EGLSurface surface = egl.eglCreatePbufferSurface(
                display,
                configs[0],
                new int[] {EGL10.EGL_WIDTH, 64, EGL10.EGL_HEIGHT, 64, EGL10.EGL_NONE});

        egl.eglMakeCurrent(display, surface, surface, context);

        final int[] textureSize = new int[1];
        // The GL query only works while a context is current, which is why it comes between the
        // two eglMakeCurrent calls.
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, textureSize, 0);

        // Destroy the context, but make sure to clean up as well
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        // The context is unbound first; the surface and context are then destroyed and the display
        // terminated, so nothing stays allocated after the query.
        egl.eglDestroySurface(display, surface);
        egl.eglDestroyContext(display, context);
        egl.eglTerminate(display);

        // Unlikely, but it's possible it failed to get the info, so just move on.
        if (textureSize[0] == 0)
        {
            return maxTextureSize;
        }

        return textureSize[0];
    }

    /**
     * A holder class for the sample size and the resulting sampled bitmap, also including some common logic.
     */
    public static class SampledBitmap
    {
        private final int sampleSize;
        private final Bitmap bitmap;

        /**
         * Standardized way to instantiate this.
         *
         * @param sampleSize The calculated sample size to use.
         * @param bitmap     The decoded bitmap with the indicated sample size.
         */
        public SampledBitmap (final int sampleSize, final Bitmap bitmap)
        {
            this.sampleSize = sampleSize;
            this.bitmap = bitmap;
        }

        /**
         * @return true if the sample size is valid, false otherwise.
         */
        public boolean isSampled ()
        {
            // Any sample size of 1 or more counts as valid; zero or negative values make
            // decodeSampled recompute the size.
            return this.sampleSize >= 1;
        }

        /**
         * @return The calculated sample size to use.
         */
        public int getSampleSize ()
        {
            return this.sampleSize;
        }

        /**
         * @return The decoded bitmap with the indicated sample size.
         */
        public Bitmap getBitmap ()
        {
            return this.bitmap;
        }

        /**
         * @return True if a bitmap has been previously decoded, false otherwise.
         */
        public boolean hasBitmap ()
        {
            return this.bitmap != null;
        }
    }
}
