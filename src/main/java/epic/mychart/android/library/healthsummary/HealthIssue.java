/*
 * Holds one health issue with its name, date and organizations. parseXml fills it from one element
 * of the feed, and the Parcel constructor and writeToParcel move the same three fields across
 * Android parcels. isFirstOrganizationExternal looks only at the first organization in the list.
 */
package epic.mychart.android.library.healthsummary;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HealthIssue implements IParcelable {
    private String name;
    private Date date;
    private List<OrganizationInfo> organizations;

    /**
     * The date stays null when the feed has no date.
     */
    public HealthIssue() {
        date = null;
        // Starting empty keeps isFirstOrganizationExternal working for an issue with no orgInfo
        // tag.
        organizations = new ArrayList<>();
    }

    public void setName(String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate(){
        return date;
    }

    public void setOrganizations(List<OrganizationInfo> orgs) {
        organizations = orgs;
    }

    public List<OrganizationInfo> getOrganizations() {
        return organizations;
    }

    @Override
    public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        String tag;
        int eventType = parser.next();
        while (XmlUtils.shouldContinueReading(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Lowercasing with Locale.US keeps the match independent of the device locale,
                // where rules such as the Turkish dotted and dotless i would change the letters.
                tag = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);
                switch (tag) {
                    // Both tags set the same date, so if an element holds both, the one read later
                    // wins.
                    case "datenoted":
                    case "date":
                        setDate(DateUtil.parseServer(parser.nextText()));
                        break;
                    case "name":
                        setName(parser.nextText());
                        break;
                    case "orginfo":
                        // Replaces the whole organization list with the parsed OrganizationInfo
                        // items.
                        setOrganizations(XmlUtils.readTypedList(parser, "OrganizationInfo", "orgInfo", OrganizationInfo.class).getObjects());
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    public boolean isFirstOrganizationExternal() {
        // Only the first organization counts; with none the issue is not external.
        if (getOrganizations().size() > 0) {
            return getOrganizations().get(0).isExternal();
        }
        return false;
    }

    public static final Parcelable.Creator<HealthIssue> CREATOR = new Parcelable.Creator<HealthIssue>() {
        @Override
        public HealthIssue createFromParcel(Parcel parcel) {
            return new HealthIssue(parcel);
        }

        @Override
        public HealthIssue[] newArray(int i) {
            return new HealthIssue[i];
        }
    };

    /**
     * Reads the name, the date and then the organizations, in the same order writeToParcel writes
     * them. A stored -1 leaves the date null.
     */
    public HealthIssue(Parcel parcel) {
        name = parcel.readString();
        long dateValue = parcel.readLong();
        if (dateValue != -1) {
            date = new Date(dateValue);
        }
        organizations = new ArrayList<>();
        // readList fills the fresh list and uses the OrganizationInfo class loader to rebuild each
        // item.
        parcel.readList(organizations, OrganizationInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        // Must stay between the name and the organizations, since the Parcel constructor reads the
        // three fields in that order.
        out.writeLong(date != null ? date.getTime() : -1);
        out.writeList(organizations);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
