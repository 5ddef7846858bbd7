/*
 * Models one allergy entry: parseXml fills its date, name, reactions, identifier, type, update
 * fields and organizations from one element of the allergies feed, and the Parcel constructor and
 * writeToParcel carry the same fields across Android parcels in one fixed order. AllergyAdapter
 * reads the name, reactions, type icon and organizations to build each list row. The type defaults
 * to UNKNOWN and the reactions list starts empty, so a feed that omits those tags still gives
 * usable values.
 */
package epic.mychart.android.library.healthsummary;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class that represents the allergy data needed for the allergy cell
 *
 */
public class Allergy implements IParcelable {
    private Date date;
    private String name;
    /**
     * Created in the field initializer, which runs before any constructor body, so the Parcel
     * constructor can read the string list straight into it.
     */
    private List<String> reactions = new ArrayList<>();
    private String identifier;
    /**
     * Stays UNKNOWN when the feed has no type tag or an empty one.
     */
    private AllergyType allergyType = AllergyType.UNKNOWN;
    private String updateComments;
    private int updateStatus;
    private List<OrganizationInfo> organizations;

    /**
     * Starts with an empty organization list so isFirstOrganizationExternal can call size() on a
     * new instance.
     */
    public Allergy() {
        organizations = new ArrayList<>();
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setOrganizations(List<OrganizationInfo> orgs) {
        organizations = orgs;
    }

    public List<OrganizationInfo> getOrganizations() {
        return organizations;
    }

    public void setReactions(List<String> reactions) {
        this.reactions = reactions;
    }

    public List<String> getReactions() {
        return reactions;
    }

    public AllergyType getAllergyType() {
        return allergyType;
    }

    /**
     * parses one allergy from the allergies feed
     *
     * @param parser
     * @throws XmlPullParserException
     * @throws IOException
     */
    @Override
    public void parseXml(XmlPullParser parser, String endTag)
            throws XmlPullParserException, IOException {
        String tag;
        // One event is read before the loop and each pass advances one more;
        // XmlUtils.shouldContinueReading uses endTag to decide where this allergy's element ends.
        int eventType = parser.next();
        while (XmlUtils.shouldContinueReading(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Tags are lowercased before the switch so the feed's casing, such as OrgInfo or
                // orgInfo, does not matter; tags not listed are skipped.
                tag = TextHelper.toLowerCase(XmlUtils.getLocalName(parser));
                switch (tag) {
                    case "date":
                        setDate(DateUtil.parseServer(parser.nextText()));
                        break;
                    case "name":
                        setName(parser.nextText());
                        break;
                    case "reactions":
                        List<String> reactions = new ArrayList<>();
                        XmlUtils.readStringsUntil(parser, eventType, reactions, "Reactions");
                        setReactions(reactions);
                        break;
                    case "id":
                        identifier = parser.nextText();
                        break;
                    case "type":
                        String text = parser.nextText();
                        if (!StringUtils.isNullOrEmpty(text)) {
                            // A number with no matching type maps to UNKNOWN through getType; text
                            // that is not a number throws NumberFormatException out of parseXml.
                            allergyType = AllergyType.getType(Integer.valueOf(text));
                        }
                        break;
                    case "updatecomments":
                        updateComments = parser.nextText();
                        break;
                    case "updatestatus":
                        text = parser.nextText();
                        if (!StringUtils.isNullOrEmpty(text)) {
                            // Left at 0 when the tag is empty.
                            updateStatus = Integer.valueOf(text);
                        }
                        break;
                    case "orginfo":
                        // Replaces, rather than adds to, the current organization list.
                        setOrganizations(XmlUtils.readTypedList(parser, "OrganizationInfo", "orgInfo",
                                OrganizationInfo.class).getObjects());
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    public static final Parcelable.Creator<Allergy> CREATOR = new Parcelable.Creator<Allergy>() {
        @Override
        public Allergy createFromParcel(Parcel parcel) {
            return new Allergy(parcel);
        }

        @Override
        public Allergy[] newArray(int i) {
            return new Allergy[i];
        }
    };

    public Allergy(Parcel parcel) {
        // -1 is the value writeToParcel writes for a missing date, so the date stays null in that
        // case.
        long dateValue = parcel.readLong();
        if (dateValue != -1) {
            date = new Date(dateValue);
        }

        name = parcel.readString();
        // Reads must follow the write order in writeToParcel: date, name, reactions, identifier,
        // type value, update comments, update status, organizations; a change to one side needs
        // the same change to the other.
        parcel.readStringList(reactions);
        identifier = parcel.readString();
        allergyType = AllergyType.getType(parcel.readInt());
        updateComments = parcel.readString();
        updateStatus = parcel.readInt();
        organizations = new ArrayList<>();
        // readList fills a fresh list and uses the OrganizationInfo class loader to rebuild its
        // items.
        parcel.readList(organizations, OrganizationInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(date == null ? -1 : date.getTime());
        parcel.writeString(name);
        parcel.writeStringList(reactions);
        parcel.writeString(identifier);
        // Only the numeric value is written; the Parcel constructor turns it back into a type
        // through getType.
        parcel.writeInt(allergyType.getValue());
        parcel.writeString(updateComments);
        parcel.writeInt(updateStatus);
        parcel.writeList(organizations);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isFirstOrganizationExternal() {
        // Only the first organization decides; an empty list gives false.
        if (getOrganizations().size() > 0) {
            return getOrganizations().get(0).isExternal();
        }
        return false;
    }
}
