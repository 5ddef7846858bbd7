/*
 * Holds one flag, whether the provider is connected, filled either by parseXml from a server XML
 * response or from a Parcel, and written back to a Parcel so it can be passed between components.
 */
package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An object containing data about the retrieved provider status.
 */
public class GetProviderStatusResponse implements IParcelable {
    /**
     * False until parsed or set, so a response with no IsProviderConnected tag leaves it false.
     */
    private boolean providerConnected;

    public boolean getProviderConnected() {
        return providerConnected;
    }


    public void setProviderConnected(boolean value) {
        providerConnected = value;
    }

    public GetProviderStatusResponse() {

    }


    public GetProviderStatusResponse(Parcel in) {
        // Read as a one-element array to mirror writeToParcel; the array length must match the one
        // written.
        boolean[] boolArray = {false};
        in.readBooleanArray(boolArray);
        providerConnected = boolArray[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBooleanArray(new boolean[]{providerConnected});
    }

    @Override
    public void parseXml(XmlPullParser xpp, String name) throws XmlPullParserException, IOException {
        int eventType = xpp.next();
        // Only IsProviderConnected, matched case-insensitively, is used and other tags are stepped
        // over. Boolean.parseBoolean gives true only for the text true in any case, so 1 or yes
        // yield false.
        while (XmlUtils.shouldContinueReading(xpp, eventType, name)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = XmlUtils.getLocalName(xpp);
                if (tagName.equalsIgnoreCase( "IsProviderConnected")) {
                    setProviderConnected(Boolean.parseBoolean(xpp.nextText()));
                }
            }
            eventType = xpp.next();
        }
    }

    public static final Parcelable.Creator<GetProviderStatusResponse> CREATOR = new Parcelable.Creator<GetProviderStatusResponse>() {
        @Override
        public GetProviderStatusResponse createFromParcel(Parcel in) {
            return new GetProviderStatusResponse(in);
        }

        @Override
        public GetProviderStatusResponse[] newArray(int size) {
            return new GetProviderStatusResponse[size];
        }
    };
}
