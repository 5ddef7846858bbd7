/*
 * Holds a patient address parsed from XML: city, house number, zip, street lines, and four
 * Category parts for country, county, district and state. parseXml fills the fields from child
 * tags, while the Parcel constructor and writeToParcel move the same fields in one fixed order.
 * toString joins the street lines with a city, state and zip line into display text. Strings start
 * empty and the Category parts start as fresh objects, so parsing and toString work on an address
 * with missing tags.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stores the parsed information for a patients address
 *
 */
public class Address implements IParcelable {
    private String city = "";
    private final Category country;
    private final Category county;
    private final Category district;
    private String houseNumber = "";
    private final ArrayList<String> lines = new ArrayList<>();
    private final Category state;
    private String zip = "";

    public Address() {
        super();
        this.country = new Category();
        this.county = new Category();
        this.district = new Category();
        this.state = new Category();
    }

    public Address(Parcel in) {
        // Each Category part is read with Category's class loader, and the read order must match
        // writeToParcel exactly or values land in the wrong fields.
        final ClassLoader classLoader = Category.class.getClassLoader();
        this.city = in.readString();
        this.country = in.readParcelable(classLoader);
        this.county = in.readParcelable(classLoader);
        this.district = in.readParcelable(classLoader);
        this.houseNumber = in.readString();
        // Lines are appended into the list created at field initialization, since that field is
        // final.
        in.readStringList(this.lines);
        this.state = in.readParcelable(classLoader);
        this.zip = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.city);
        dest.writeParcelable(this.country, flags);
        dest.writeParcelable(this.county, flags);
        dest.writeParcelable(this.district, flags);
        dest.writeString(this.houseNumber);
        dest.writeStringList(this.lines);
        dest.writeParcelable(this.state, flags);
        dest.writeString(this.zip);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void parseXml(XmlPullParser xpp, String parentTagName) throws XmlPullParserException, IOException {
        int eventType = xpp.next();
        // Child tags are read one event at a time until XmlUtils.shouldContinueReading reports the
        // end for parentTagName, and tag names are matched case-sensitively.
        while (XmlUtils.shouldContinueReading(xpp, eventType, parentTagName)) {
            if (eventType == XmlPullParser.START_TAG) {
                final String currentTag = XmlUtils.getLocalName(xpp);
                if (currentTag.equals("City")) {
                    setCity(xpp.nextText());
                } else if (currentTag.equals("HouseNumber")) {
                    setHouseNumber(xpp.nextText());
                } else if (currentTag.equals("ZIP")) {
                    setZip(xpp.nextText());
                } else if (currentTag.equals("Country")) {
                    // Each Category part parses its own element, with its tag name as the parent,
                    // so the loop resumes after that element.
                    this.country.parseXml(xpp, "Country");
                } else if (currentTag.equals("County")) {
                    this.county.parseXml(xpp, "County");
                } else if (currentTag.equals("District")) {
                    this.district.parseXml(xpp, "District");
                } else if (currentTag.equals("State")) {
                    this.state.parseXml(xpp, "State");
                } else if (currentTag.equals("Lines")) {
                    // Street lines are added to the existing list rather than replacing it.
                    XmlUtils.readStringsUntil(xpp, eventType, this.lines, "Lines");
                }
            }
            eventType = xpp.next();
        }
    }

    private void setCity(String city) {
        this.city = city;
    }

    private void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    private void setZip(String zip) {
        this.zip = zip;
    }

    /**
     * Returns the backing list itself, so changes made by callers show up in toString and in the
     * parcel.
     */
    public ArrayList<String> getLines() {
        return this.lines;
    }

    @Override
    public String toString() {
        StringBuilder bldAddress = new StringBuilder();
        StringBuilder bldCityLine = new StringBuilder();

        // Each street line is trimmed and followed by a newline, so ' 12 Main St ' becomes '12
        // Main St' plus a newline.
        for (String line : this.lines) {
            bldAddress.append(line.trim());
            bldAddress.append("\n");
        }

        //set city to upper case first letter and lowercase the rest (e.g. jAcKsOnViLlE -> Jacksonville)
        bldCityLine.append(this.city.length() > 1 ? city.substring(0, 1).toUpperCase() + city.substring(1).toLowerCase() : this.city);
        bldCityLine.append(", ");
        bldCityLine.append(this.state.getName());
        bldCityLine.append(" ");
        bldCityLine.append(this.zip);

        // With an empty city the line begins with ', ', so those two characters are dropped: city
        // '', state 'FL' and zip '32202' turn ', FL 32202' into 'FL 32202'. A one-character city
        // is kept as given.
        if (bldCityLine.charAt(0) == ',') {
            bldCityLine.delete(0, 2);
        }

        // Trimming removes the stray spaces left when the state or zip is empty; with all three
        // empty, ',  ' shrinks to ' ' after the delete and then to nothing.
        String secondLine = bldCityLine.toString().trim();
        if (StringUtils.isNullOrEmpty(secondLine)) {
            // With no city line and no street lines the result is an empty string; with street
            // lines only, the trailing newline is removed so the text ends on the last line.
            if (StringUtils.isNullOrEmpty(bldAddress.toString())) {
                return "";
            } else {
                bldAddress.delete(bldAddress.length() - 1, bldAddress.length());
            }
        } else {
            // Full example: lines ['12 Main St'], city 'jACKSON', state name 'MS' and zip '39201'
            // give '12 Main St', a newline, then 'Jackson, MS 39201'.
            bldAddress.append(secondLine);
        }

        return bldAddress.toString();
    }

    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        public Address[] newArray(int size) {
            return new Address[size];
        }
    };
}
