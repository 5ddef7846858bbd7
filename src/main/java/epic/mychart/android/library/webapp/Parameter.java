package epic.mychart.android.library.webapp;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Models a name/value query parameter.
 */
public class Parameter extends com.brivitra.patientengagement.core.mychartweb.Parameter implements IParcelable {

    public Parameter(String name, String value) {
        super(name, value);
    }

    public Parameter(Parcel parcel) {
        // Relies on the base class reading the parcel in the same layout it writes.
        super(parcel);
    }

    public static final Parcelable.Creator<Parameter> CREATOR = new Parcelable.Creator<Parameter>() {
        public Parameter readParcel(Parcel parcel) {
            return new Parameter(parcel);
        }

        public Parameter[] newArrayOf(int i) {
            return new Parameter[i];
        }

        @Override
        public Parameter[] newArray(int i) {
            return newArrayOf(i);
        }

        @Override
        public Parameter createFromParcel(Parcel parcel) {
            return readParcel(parcel);
        }
    };

    @Override
    public void parseXml(XmlPullParser xpp, String expectedEndTag)
            throws XmlPullParserException, IOException {

        int eventType = xpp.next();
        while (XmlUtils.shouldContinueReading(xpp, eventType, expectedEndTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String localName = XmlUtils.getLocalName(xpp).toLowerCase(Locale.US);
                switch (localName) {
                    case "name":
                        // nextText consumes through the end tag, so the following next() continues
                        // after this element.
                        setName(xpp.nextText());
                        break;
                    case "value":
                        setValue(xpp.nextText());
                        break;
                    default:
                        break;
                }
            }
            eventType = xpp.next();
        }
    }

    @Override
    public String toString() {
        // Name and value are not encoded here. Use getEncodedPair when building a URL.
        return (getName() + "=") + getValue();
    }

    /**
     * @return The parameter as a string in the format {key}={value} where key and value are
     * encoded for being put in a url.
     */
    public String getEncodedPair()
    {
        // Uri.encode escapes everything except unreserved characters. For example, name "q" with
        // value "a&b" gives "q=a%26b".
        return getEncodedName() + "=" + getEncodedValue();
    }

    /**
     * Encodes the parameter value for being put inside of a url.
     */
    public String getEncodedValue() { return Uri.encode(getValue()); }

    /**
     * Encodes the parameter name for being put inside of a url.
     */
    private String getEncodedName() { return Uri.encode(getName()); }

    @Override
    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    @Override
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

  /**
   * Joins a list of encoded parameters into a single string using the ampersand character.
   * @param params The parameters to join together.
   * @return The fully joined parameter string.
   */
    public static String joinParameters(List<Parameter> params)
    {
        // A null list and an empty list both give "".
        if ((params == null) || (params.size() <= 0)) {
            return "";
        }

        List<String> parameterPairs = new ArrayList<>(params.size());
        for (Parameter parameter : params)
        {
            parameterPairs.add(parameter.getEncodedPair());
        }

        // Puts "&" only between pairs; no leading "?" or "&" is added.
        return TextUtils.join("&", parameterPairs);
    }
}
