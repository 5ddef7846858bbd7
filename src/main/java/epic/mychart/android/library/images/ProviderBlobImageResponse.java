/*
 * Holds a provider photo read from the blob-photo XML reply, as base64 text, raw bytes, or both,
 * and turns it into a BitmapDrawable. parseXml fills the two fields and toDrawable reads them. The
 * Parcel constructor and writeToParcel must keep the same field order, because each reads exactly
 * what the other writes.
 */
package epic.mychart.android.library.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class definition for images returned from the GetProviderPhotoBlob response
 *
 */
public class ProviderBlobImageResponse implements IParcelable
{

    /**
     * Filled from the ProviderPhoto element.
     */
    private byte[] imageBytes;
    /**
     * Filled from the ProviderPhotoBase64 element; toDrawable uses it in place of imageBytes
     * whenever it is non-empty.
     */
    private String base64Image;

    public ProviderBlobImageResponse() {}

    /**
     * Reads a length, then an array of that length, then the string. This mirrors writeToParcel,
     * where a null array is written with length 0.
     */
    public ProviderBlobImageResponse(Parcel in)
    {
        int dataSize = in.readInt();
        imageBytes = new byte[dataSize];
        in.readByteArray(imageBytes);

        base64Image = in.readString();
    }

    @Override
    public void parseXml(final XmlPullParser xpp, final String methodName) throws XmlPullParserException, IOException {
        // Starts from the event after the current one and stops where shouldContinueReading
        // reports methodName's end. Unknown tags are skipped, and a repeated tag overwrites the
        // earlier value.
        int event = xpp.next();
        //Loop until we hit the end of the response.
        while (XmlUtils.shouldContinueReading(xpp, event, methodName)) {
            if (event == XmlPullParser.START_TAG) {
                String localName = XmlUtils.getLocalName(xpp);
                switch (localName) {
                    case "ProviderPhotoBase64":
                        // nextText leaves the parser on the element's end tag, so the next call at
                        // the bottom of the loop moves past it.
                        base64Image = xpp.nextText();
                        break;
                    case "ProviderPhoto":
                        imageBytes = CurrencyFormatter.decodeBytes(xpp.nextText());
                        break;
                }
            }
            event = xpp.next();
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // Writes length, bytes, then the string, the exact order the Parcel constructor reads them
        // back; a missing imageBytes is written as an empty array.
        byte[] bytes = imageBytes != null ? imageBytes : new byte[0];
        parcel.writeInt(bytes.length);
        parcel.writeByteArray(bytes);
        parcel.writeString(base64Image);
    }

    public static final Parcelable.Creator<ProviderBlobImageResponse> CREATOR = new Parcelable.Creator<ProviderBlobImageResponse>() {
        @Override
        public ProviderBlobImageResponse createFromParcel(final Parcel in) {
            return new ProviderBlobImageResponse(in);
        }

        @Override
        public ProviderBlobImageResponse[] newArray(final int size) {
            return new ProviderBlobImageResponse[size];
        }
    };

    /**
     * @return a BitmapDrawable created from the image returned from the server
     */
    public BitmapDrawable toDrawable(Context context) {
        byte[] b;
        // For example, a reply with both elements decodes only the base64 text. If neither field
        // is set, or BitmapFactory cannot decode the bytes, bm is null and the drawable wraps no
        // bitmap.
        if (!TextHelper.isNullOrEmpty(base64Image)) {
            b = Base64.decode(base64Image, Base64.DEFAULT);
        } else {
            b = imageBytes;
        }
        Bitmap bm = b == null ? null : BitmapFactory.decodeByteArray(b, 0, b.length);

        return new BitmapDrawable(context.getResources(), bm);
    }
}
