/*
 * Groups a provider's relationship and specialty, both Category values, with its PCP type, read
 * from XML and passed as a Parcel. parseXml gives each recognised child tag to a new object's own
 * parser, passing that tag's name as the end tag, and assigns the field only after that parse
 * returns. The Parcel constructor and writeToParcel use the order relationship, pcpType,
 * specialty.
 */
package epic.mychart.android.library.clinical;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class represents the data for the RoleInfo item.
 */

public class RoleInfo implements IParcelable {
    //region Fields
    private Category relationship;
    /**
     * Stays null when no pcptype tag is parsed or when the two-argument constructor is used.
     */
    private PcpType pcpType;
    private Category specialty;
    //endregion

    //region Basic Methods
    public RoleInfo() {
        //Default Constructor
    }

    /**
     * Sets only relationship and specialty; pcpType stays null.
     */
    public RoleInfo(Category relationship, Category specialty) {
        this.relationship = relationship;
        this.specialty = specialty;
    }

    /**
     * Parcel Constructor
     *
     * @param in Source Parcel Object
     */
    public RoleInfo(Parcel in) {
        relationship = in.readParcelable(Category.class.getClassLoader());
        // The PcpType is read with Category's class loader. The three reads must match the write
        // order in writeToParcel.
        pcpType = in.readParcelable(Category.class.getClassLoader());
        specialty = in.readParcelable(Category.class.getClassLoader());
    }
    //endregion

    //region Accessors
    public Category getRelationship() {
        return relationship;
    }

    public PcpType getPcpType() {
        return pcpType;
    }

    public Category getSpecialty() {
        return specialty;
    }
    //endregion


    //region Parcelable

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable accepts null, and the matching readParcelable returns null, so a missing
        // field stays null after the round trip.
        dest.writeParcelable(relationship, flags);
        dest.writeParcelable(pcpType, flags);
        dest.writeParcelable(specialty, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void parseXml(XmlPullParser xpp, String endTag)
            throws XmlPullParserException, IOException {
        // Stops at the end tag named by endTag; nested elements are consumed by the child parsers,
        // so this loop only sees the direct child start tags.
        for (int event = xpp.next(); XmlUtils.shouldContinueReading(xpp, event, endTag); event = xpp.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }

            String tagName = TextHelper.toLowerCase(XmlUtils.getLocalName(xpp));
            // A repeated tag replaces the earlier value with a newly parsed object.
            if (tagName.equals("relationship")) {
                Category tmpCategory = new Category();
                tmpCategory.parseXml(xpp, "Relationship");
                relationship = tmpCategory;
            } else if (tagName.equals("pcptype")) {
                PcpType tmpPcpType = new PcpType();
                // PcpType parses its own name and value children, separate from Category.
                tmpPcpType.parseXml(xpp, "PCPType");
                pcpType = tmpPcpType;
            } else if (tagName.equals("specialty")) {
                Category tmpCategory = new Category();
                tmpCategory.parseXml(xpp, "Specialty");
                specialty = tmpCategory;
            }
        }
    }

    public static final Creator<RoleInfo> CREATOR = new Creator<RoleInfo>() {
        @Override
        public RoleInfo createFromParcel(Parcel in) {
            return new RoleInfo(in);
        }

        @Override
        public RoleInfo[] newArray(int size) {
            return new RoleInfo[size];
        }
    };

    // endregion


}
