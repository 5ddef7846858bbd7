/*
 * Bundles three Category values (provider, department and center) that are filled from an XML
 * stream, written back as XML, and passed between Android components in a Parcel. The no-argument
 * constructor creates empty categories for parseXml to fill in place. The Parcel constructor reads
 * them back in the order writeToParcel wrote them.
 */
package epic.mychart.android.library.scheduling;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the provider, department and center of a resource.
 */
public class Resource implements IParcelable {
    /**
     * The fields are final, so parseXml fills each Category in place rather than replacing it. The
     * Parcel constructor is the only other place they are set.
     */
    private final Category provider;
    private final Category department;
    private final Category center;

    public Resource() {
        provider = new Category();
        department = new Category();
        center = new Category();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor; swapping two of these
        // lines would swap the values on the receiving side.
        dest.writeParcelable(provider, flags);
        dest.writeParcelable(department, flags);
        dest.writeParcelable(center, flags);
    }

    public static final Parcelable.Creator<Resource> CREATOR = new Parcelable.Creator<Resource>() {
        @Override
        public Resource createFromParcel(Parcel source) {
            return new Resource(source);
        }

        @Override
        public Resource[] newArray(int size) {
            return new Resource[size];
        }
    };

    /**
     * Constructor that requires a Parcel
     *
     * @param source Parcel
     */
    public Resource(Parcel source) {
        // Category's own class loader is used to unparcel all three values.
        ClassLoader classLoader = Category.class.getClassLoader();
        provider = source.readParcelable(classLoader);
        department = source.readParcelable(classLoader);
        center = source.readParcelable(classLoader);
    }

    @Override
    public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Reads events until XmlUtils.shouldContinueReading stops at endTag. Each recognized child
        // is handed to its Category with its own tag as the end tag, so the child consumes its
        // whole element. Any other tag is passed over one event at a time.
        for (int event = parser.next(); XmlUtils.shouldContinueReading(parser, event, endTag); event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                final String curTag = XmlUtils.getLocalName(parser);

                if (curTag.equals("Provider")) {
                    provider.parseXml(parser, "Provider");
                } else if (curTag.equals("Department")) {
                    department.parseXml(parser, "Department");
                } else if (curTag.equals("Center")) {
                    center.parseXml(parser, "Center");
                }
            }
        }
    }

    public Category getProvider() {
        return provider;
    }

    public Category getDepartment() {
        return department;
    }

    /**
     * Appends this object to the XML.
     *
     * @param stringBuilder StringBuilder
     */
    public void appendTo(StringBuilder stringBuilder) {
        // Writes the three children inside a Resource element, in provider, department, center
        // order.
        stringBuilder.append(XmlUtils.formatOpenTag("Resource"));
        provider.appendXml("Provider", "ID", stringBuilder, false);
        department.appendXml("Department", "ID", stringBuilder, false);
        center.appendXml("Center", "ID", stringBuilder, false);
        stringBuilder.append(XmlUtils.formatCloseTag("Resource"));
    }
}
