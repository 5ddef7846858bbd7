/*
 * Tracks paging state for loading items in batches: the organization the items belong to, the id
 * to request next and a done flag, plus a secondary next id and done flag. parseXml fills these
 * from child tags matched without regard to case. The setters let callers update the position
 * after each batch, and the Parcel constructor and writeToParcel carry the state between
 * components.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IncrementalLoadingTracker implements IParcelable, XmlParsable{
    private OrganizationInfo organization;
    private String nextItemId;
    private String secondaryNextItemId;
    private boolean done;
    private boolean secondaryDone;

    public IncrementalLoadingTracker() {
    }
    /**
     * Reads in the order writeToParcel writes: the organization with OrganizationInfo's class
     * loader, the next item id, then the done flag from a one-element boolean array.
     */
    public IncrementalLoadingTracker(Parcel in){
        boolean[] boolVals = new boolean[1];
        this.organization = in.readParcelable(OrganizationInfo.class.getClassLoader());
        this.nextItemId = in.readString();
        in.readBooleanArray(boolVals);
        this.done = boolVals[0];
    }

    public void setOrganization(OrganizationInfo organization) {
        this.organization = organization;
    }

    public OrganizationInfo getOrganization() {
        return organization;
    }

    public void setNextItemId(String nextItemId) {
        this.nextItemId = nextItemId;
    }

    public String getNextItemId() {
        return nextItemId;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean isDone() {
        return done;
    }

    public void setSecondaryNextItemId(String secondaryNextItemId) {
        this.secondaryNextItemId = secondaryNextItemId;
    }

    public String getSecondaryNextItemId() {
        return secondaryNextItemId;
    }

    public void setSecondaryDone(boolean secondaryDone) {
        this.secondaryDone = secondaryDone;
    }

    public boolean isSecondaryDone() {
        return secondaryDone;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.organization, flags);
        dest.writeString(this.nextItemId);
        dest.writeBooleanArray(new boolean[]{this.done});
    }

    @Override
    public void parseXml(XmlPullParser xpp, String parentTagName) throws XmlPullParserException, IOException {
        int eventType = xpp.next();
        // Child tags are read until XmlUtils.shouldContinueReading reports the end for
        // parentTagName.
        while(XmlUtils.shouldContinueReading(xpp, eventType, parentTagName)) {
            if (eventType == XmlPullParser.START_TAG) {
                final String name = XmlUtils.getLocalName(xpp);
                // Each Organization tag builds a fresh OrganizationInfo that parses its own
                // element, so a repeated tag replaces the earlier organization instead of merging
                // into it.
                if (name.equalsIgnoreCase("Organization")) {
                    OrganizationInfo organizationInfo = new OrganizationInfo();
                    organizationInfo.parseXml(xpp, "Organization");
                    this.setOrganization(organizationInfo);
                } else if (name.equalsIgnoreCase("NextItemID")) {
                    this.setNextItemId(xpp.nextText());
                } else if (name.equalsIgnoreCase("Done")) {
                    // Boolean.valueOf gives true only for 'true' in any letter case, so other text
                    // leaves done false.
                    this.setDone(Boolean.valueOf(xpp.nextText()));
                } else if (name.equalsIgnoreCase("SecondaryNextItemID")) {
                    this.setSecondaryNextItemId(xpp.nextText());
                } else if (name.equalsIgnoreCase("SecondaryDone")) {
                    // The secondary flag is parsed the same way.
                    this.setSecondaryDone(Boolean.valueOf(xpp.nextText()));
                }
            }
            eventType = xpp.next();
        }
    }

    public static final Parcelable.Creator<IncrementalLoadingTracker> CREATOR = new Parcelable.Creator<IncrementalLoadingTracker>() {
        public IncrementalLoadingTracker createFromParcel(Parcel in) {
            return new IncrementalLoadingTracker(in);
        }

        public IncrementalLoadingTracker[] newArray(int size) {
            return new IncrementalLoadingTracker[size];
        }
    };
}
