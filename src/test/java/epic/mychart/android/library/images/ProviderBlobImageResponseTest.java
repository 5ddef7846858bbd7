/*
 * Checks that a provider photo response with an empty base64 element still produces a drawable,
 * one that holds no bitmap. The response is parsed from XML, with its element name passed as the
 * root tag.
 */
package epic.mychart.android.library.images;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.utilities.XmlUtils;

@RunWith(RobolectricTestRunner.class)
public class ProviderBlobImageResponseTest {

    @Test
    public void aProviderWithoutAPhotoGivesAnEmptyDrawable() throws Exception {
        ProviderBlobImageResponse response = new ProviderBlobImageResponse();
        response.parseXml(XmlUtils.createParser("<GetProviderPhotoBlobResponse><ProviderPhotoBase64></ProviderPhotoBase64>"
                + "</GetProviderPhotoBlobResponse>"), "GetProviderPhotoBlobResponse");

        // toDrawable must return a drawable, since getBitmap is called on it, but that drawable
        // must hold no image.
        assertNull(response.toDrawable(RuntimeEnvironment.getApplication()).getBitmap());
    }
}
