/*
 * Holds the result of a mark-complete request, a success flag and a list of error codes, filled by
 * parseXml and copyable through a Parcel. The mark-complete activity checks getSuccess first and
 * only looks in getErrorCodes for specific codes when it is false. errorCodes is null when no
 * ErrorCodes element was parsed, so callers test for null before searching it.
 */
package epic.mychart.android.library.healthadvisories;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the response from the Mark Complete service request.
 */
class MarkCompleteResponse implements IParcelable {

    private boolean success;
    /**
     * Null until an ErrorCodes element is parsed or a Parcel is read.
     */
    private List<String> errorCodes;

    boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    List<String> getErrorCodes() {
        return errorCodes;
    }

    public void setErrorCodes(List<String> errorCodes) {
        this.errorCodes = errorCodes;
    }

    //region XML elements
    private final static String ELEMENT_SUCCESS = "Success";
    private final static String ELEMENT_ERROR_CODES = "ErrorCodes";
    //endregion

    @Override
    public void parseXml(XmlPullParser parser, String localName) throws XmlPullParserException, IOException {
        int ev = parser.next();
        while (XmlUtils.shouldContinueReading(parser, ev, localName)) {
            if (ev == XmlPullParser.START_TAG) {
                String curName = XmlUtils.getLocalName(parser);
                // Element names are compared case-insensitively here, unlike the switch in
                // HealthAdvisory.parseXml.
                if (curName.equalsIgnoreCase(ELEMENT_SUCCESS)) {
                    // When there is no Success element, success stays false.
                    setSuccess(Boolean.valueOf(parser.nextText()));
                } else if (curName.equalsIgnoreCase(ELEMENT_ERROR_CODES)) {
                    ArrayList<String> errorCodes = new ArrayList<>();
                    // XmlUtils.readStringsUntil is given the current event, the new list and
                    // ErrorCodes as the element to stop at. A second ErrorCodes element would
                    // replace the earlier list.
                    XmlUtils.readStringsUntil(parser, ev, errorCodes, ELEMENT_ERROR_CODES);
                    setErrorCodes(errorCodes);
                }
            }
            ev = parser.next();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The one-element array matches the length-one array that the Parcel constructor reads.
        dest.writeBooleanArray(new boolean[]{success});
        dest.writeStringList(errorCodes);
    }

    public Parcelable.Creator<MarkCompleteResponse> creator = new Parcelable.Creator<MarkCompleteResponse>() {
        public MarkCompleteResponse createFromParcel(Parcel in) {
            return new MarkCompleteResponse(in);
        }

        public MarkCompleteResponse[] newArray(int size) {
            return new MarkCompleteResponse[size];
        }
    };

    MarkCompleteResponse() {}

    MarkCompleteResponse(Parcel in) {
        boolean[] array = new boolean[1];
        in.readBooleanArray(array);
        success = array[0];
        // A new list is created so that readStringList has a target to fill.
        errorCodes = new ArrayList<>();
        in.readStringList(errorCodes);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
