package com.brivitra.patientengagement.core.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.opengl.EGL14;
import android.opengl.GLES10;
import android.os.Build;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Utility Wrapper to handle Bitmap decoding.
 */
public class BitmapUtil {
    /**
     * sampleSize is the BitmapFactory inSampleSize used; a bitmap of null means the bounds were
     * read but the pixels were not decoded.
     */
    public static class DecodedBitmap {
        private final int sampleSize;
        private final Bitmap bitmap;

        DecodedBitmap(int sampleSize, Bitmap bitmap) {
            this.sampleSize = sampleSize;
            this.bitmap = bitmap;
        }

        /**
         * Any size of 1 or more counts as sampled, so a result from this class always reports
         * true; passing it back skips the bounds pass.
         */
        public boolean isSampled() {
            return sampleSize >= 1;
        }

        int getSampleSize() {
            return sampleSize;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public boolean hasBitmap() {
            return bitmap != null;
        }

        /**
         * True when only the bounds were read: the sample size is known but the pixels still have to
         * be decoded, from a fresh stream passed to decodeSampled with this result.
         */
        public boolean requiresAnotherPass() {
            return !hasBitmap() && isSampled();
        }
    }

    private BitmapUtil() {
    }

    /**
     * Takes Some image and shrinks it to something that will fit on your memory and be displayed.
     *
     * @param stream   An {@link InputStream} that supports mark/reset.
     * @param reqWidth The required min width of the image. If -1 no min is applied.
     * @return an {@link DecodedBitmap} containing a {@link Bitmap} and the sample size of that
     * bitmap, or null if we could not decode the bitmap.
     */
    public static DecodedBitmap decodeSampled(InputStream stream, int reqWidth, final int reqHeight, DecodedBitmap bitmap) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // A bounds-only pass reads the stream, so it is marked first and reset before decoding the
        // pixels.
        if (bitmap == null || !bitmap.isSampled()) {
            if (stream.markSupported()) {
                // available() is only an estimate; if the header read goes past it the reset fails
                // and the pixels are not decoded.
                stream.mark(stream.available());
            }
            //Decode with options set to just read the data
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);

            //If height and width are -1, we could not decode the stream for some reason
            if (options.outHeight == -1 || options.outWidth == -1) {
                return null;
            }

            //calculate the appropriate sample size
            int sampleSize;
            if (reqWidth > 0 || reqHeight > 0) {
                // Where only one side is required, the other side's bound is MAX_VALUE so Math.min
                // picks the required side.
                sampleSize = reqWidth > 0 ? calculateInSampleSize(options.outWidth, reqWidth) : Integer.MAX_VALUE;
                if (reqHeight > 0) {
                    sampleSize = Math.min(calculateInSampleSize(options.outHeight, reqHeight), sampleSize);
                }
            } else {
                sampleSize = 1;
            }

            int maxImageDimension = BitmapUtil.getMaxTextureSize();

            // The texture limit can only raise the sample size. For example, a 5000 pixel side
            // with a 2048 limit needs 4, since 5000/2 is still above it.
            sampleSize = Math.max(calculateSampleSizeFromMax(options.outWidth, maxImageDimension), sampleSize);
            sampleSize = Math.max(calculateSampleSizeFromMax(options.outHeight, maxImageDimension), sampleSize);

            bitmap = new DecodedBitmap(sampleSize, null);
            try {
                stream.reset();
            } catch (final IOException ioe) {
                // When reset fails, the size is still returned without a bitmap so the caller can
                // reopen the stream and pass this back in.
                return bitmap;
            }
            //We already read the data, so we want to decode
            options.inJustDecodeBounds = false;
        }

        options.inSampleSize = bitmap.getSampleSize();
        Bitmap sampledBitmap = BitmapFactory.decodeStream(stream, null, options);

        //Create image with working sample size
        return new DecodedBitmap(bitmap.getSampleSize(), sampledBitmap);
    }

    /**
     * @param size    the size of the image
     * @param reqSize the desired size of the image
     * @return a sample size, a power of 2 so that BitmapFactory decodes effectively.
     */
    private static int calculateInSampleSize(int size, int reqSize) {
        // Example: size 4000, reqSize 500. halfSize 2000 gives 1, 2, 4, then 2000/8 = 250 < 500
        // stops, so 4 is returned and the decoded side of 1000 stays at least reqSize.
        int inSampleSize = 1;

        if (reqSize > 0 && size > reqSize) {
            final int halfSize = size / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps full size greater than the requested size
            while ((halfSize / inSampleSize) >= reqSize) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Unlike calculateInSampleSize, this ensures the decoded side does not exceed maxSize, for
     * example 3000 with a 2048 limit gives 2.
     */
    private static int calculateSampleSizeFromMax(int size, int maxSize) {
        if (maxSize <= 0 || size <= maxSize) {
            return 1;
        }
        int sampleSize = 1;
        while (size / sampleSize > maxSize) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Get the max device texture size.
     *
     * @return the max size of an image the device can render.
     */
    private static int getMaxTextureSize() {
        // A throwaway 64x64 pbuffer context is needed because GL_MAX_TEXTURE_SIZE can only be
        // queried with a current context.
        final EGL10 egl = (EGL10) EGLContext.getEGL();
        final EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, new int[2]);
        final int[] attributes = {
                EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
                EGL14.EGL_LEVEL, 0,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        final EGLConfig[] eglConfigs = new EGLConfig[1];
        final int[] configCount = new int[1];
        egl.eglChooseConfig(display, attributes, eglConfigs, 1, configCount);
        if (configCount[0] == 0) {
            // 1024 is used when no suitable config exists or the query leaves 0.
            return 1024;
        }

        final EGLConfig config = eglConfigs[0];
        final int[] pBufferAttributes = {EGL14.EGL_WIDTH, 64, EGL14.EGL_HEIGHT, 64, EGL14.EGL_NONE};
        final EGLSurface surface = egl.eglCreatePbufferSurface(display, config, pBufferAttributes);
        final int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 1, EGL14.EGL_NONE};
        final EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttributes);
        egl.eglMakeCurrent(display, surface, surface, context);
        final int[] maxSize = new int[1];

        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        // The context is released and torn down so no GL state leaks to the calling thread.
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(display, surface);
        egl.eglDestroyContext(display, context);
        egl.eglTerminate(display);

        //If the max size did not get set we will just return a default size
        return maxSize[0] == 0 ? 1024 : maxSize[0];

    }

    /**
     * Decode an image from raw bytes, scaled down to the given max size.
     *
     * @param bytes the bytes of the image.
     * @return the decoded bitmap, or null if unable to decode the image.
     * @see #decodeBytesScaled(byte[], int, int)
     */
    public static Bitmap decodeBytes(byte[] bytes, int maxSize) {
        return decodeBytesScaled(bytes, maxSize, maxSize);
    }

    /**
     * Decode a bitmap from bytes, scaling it down to the max size(s) if they apply.
     * If our API level is 28 (Android P / Pie) or above, use the more modern ImageDecoder framework.
     * If our API level is below 28, then we need to rely on BitmapFactory
     *
     * @param bytes     the image bytes
     * @param reqWidth  the width in pixels to scale the bitmap down to.
     * @param reqHeight the height in pixels to scale the bitmap down to.
     * @return the scaled down bitmap, null if we were unable to get the bitmap.
     * @see #decodeBytes(byte[], int)
     */
    private static Bitmap decodeBytesScaled(byte[] bytes, final int reqWidth, final int reqHeight) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            //the ImageDecoder API requires SDK 28 or above
            ImageDecoder.Source source = ImageDecoder.createSource(ByteBuffer.wrap(bytes));
            ImageDecoder.OnHeaderDecodedListener listener = new ImageDecoder.OnHeaderDecodedListener() {
                @Override
                public void onHeaderDecoded(@NonNull ImageDecoder decoder,
                                            @NonNull ImageDecoder.ImageInfo info,
                                            @NonNull ImageDecoder.Source source) {
                    //Based on view size and image size, decide if we need to scale the image
                    //ImageDecoder rejects a sample size below 1
                    decoder.setTargetSampleSize(Math.max(1, Math.max(info.getSize().getWidth() / reqWidth, info.getSize().getHeight() / reqHeight)));
                }

            };
            try {
                return ImageDecoder.decodeBitmap(source, listener);
            } catch (IOException e) {
                return null;
            }
        } else {
            // if the API level < 28, then we have to rely on BitmapFactory and
            // BitmapFactory.Options
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            // A result of 0 or 1 decodes at full size; the ratio is not rounded to a power of two.
            options.inSampleSize = Math.max(options.outWidth / reqWidth, options.outHeight / reqHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        }
    }
}
