/*
 * Decodes a downloaded image stream into a possibly downsampled bitmap for URL image requests.
 * When a decode needs a second pass, ImageLoader re-runs the same request with a new processor
 * that carries the first result. Decode errors and null results both surface as response-parsing
 * failures.
 */
package com.brivitra.patientengagement.core.images;

import android.util.Size;

import com.brivitra.patientengagement.core.utilities.BitmapUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * A web response processor which decodes an image at some sampled size
 */
class ImageResponseProcessor implements IWebResponseProcessor<BitmapUtil.DecodedBitmap>
{
    private final Size size;
    private BitmapUtil.DecodedBitmap decodedBitmap;

    /**
     * A null size becomes 0x0; loadFromUrl passes null for images that should not be sampled.
     */
    ImageResponseProcessor(Size size)
    {
        if (size != null)
        {
            this.size = size;
        }
        else
        {
            this.size = new Size(0,0);
        }
    }

    /**
     * Used for the second pass, where the earlier partial result guides decoding of the
     * re-downloaded stream.
     */
    ImageResponseProcessor(BitmapUtil.DecodedBitmap decodedBitmap, Size size)
    {
        this(size);
        this.decodedBitmap = decodedBitmap;
    }

    @Override
    public BitmapUtil.DecodedBitmap process(InputStream result, Map<String, List<String>> headers) throws WebServiceFailedException
    {
        return decode(result, headers);
    }

    @Override
    public String getContentType()
    {
        return "image/*"; // Accept any image type
    }

    public BitmapUtil.DecodedBitmap decode(InputStream stream, Map<String, List<String>> headers) throws WebServiceFailedException
    {
        BitmapUtil.DecodedBitmap bitmap;
        try
        {
            // The stream is wrapped in a 0x4000-byte buffer before decoding.
            bitmap = BitmapUtil.decodeSampled(new BufferedInputStream(stream, 0x4000), size.getWidth(), size.getHeight(), decodedBitmap);
        }
        catch (Exception e)
        {
            throw new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, e);
        }

        // A null decode also counts as a parsing failure, so callers never receive a null result
        // from this method.
        if (bitmap == null)
        {
            throw new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, "Image could not be decoded");
        }
        return bitmap;
    }
}
