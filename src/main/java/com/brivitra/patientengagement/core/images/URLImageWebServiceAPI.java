/*
 * Creates GET requests that download an image from a URL and decode it through
 * ImageResponseProcessor, optionally at a sampled size.
 */
package com.brivitra.patientengagement.core.images;

import android.util.Size;

import com.brivitra.patientengagement.core.utilities.BitmapUtil;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.processor.GetRequestProcessor;

/**
 * Provides a simple interface for loading an image from a URL
 */
class URLImageWebServiceAPI
{
    private static URLImageWebServiceAPI instance;

    static URLImageWebServiceAPI getInstance()
    {
        if (instance == null)
        {
            instance = new URLImageWebServiceAPI();
        }
        return instance;
    }

    /**
     * A null size means no sampling; ImageLoader passes a 400x400 size only for provider images.
     */
    WebService<BitmapUtil.DecodedBitmap> createRequest(String imageURL, Size size)
    {
        WebService<BitmapUtil.DecodedBitmap> webService = new WebService<>(true);
        webService.setUrl(imageURL);
        webService.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
        webService.setRequestProcessor(new GetRequestProcessor());
        // loadFromUrl may replace this processor for a second decoding pass.
        webService.setResponseProcessor(new ImageResponseProcessor(size));
        return webService;
    }
}
