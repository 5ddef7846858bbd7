/*
 * Describes an organization: id, name, logo URL, link type, link status, whether it is external,
 * and when it was last refreshed. Instances come from a caret-separated string, a Parcel, an
 * IOrganizationInfo, XML through parseXml, or the smaller constructors and setters. The logo URL
 * also serves as the image id and, through BitmapCache.buildKey, as the cache key, so the logo can
 * be cached as a CacheableImage. Link type starts as Undefined and link status as Blank until set.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo.OrganizationLinkType;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.images.BitmapCache;
import epic.mychart.android.library.images.CacheableImage;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stores the parsed information for OrganizationInfo
 *
 */
public class OrganizationInfo implements IParcelable, CacheableImage {
    private String organizationId = "";
    private String organizationName = "";
    private String logoUrl = "";
    private PEOrganizationInfo.OrganizationLinkType organizationLinkType = PEOrganizationInfo.OrganizationLinkType.Undefined;
    private CommunityUtil.CommunityUpdateResult linkStatus = CommunityUtil.CommunityUpdateResult.Blank;
    private boolean external;
    private Date lastRefreshDate;

    public OrganizationInfo() {
        super();
    }

    public OrganizationInfo(String organizationString) {
        super();
        if (organizationString == null) {
            return;
        }
        // The -1 limit keeps trailing empty fields, so 'a^b^1^' still yields four parts with an
        // empty logo URL; any other count leaves all defaults in place and external false.
        final String[] strings = organizationString.split("\\^", -1);
        if(strings.length == 4) {
            this.organizationId = strings[0];
            this.organizationName = strings[1];
            // For '12^Clinic^1^logo' the id is '12', the name is 'Clinic', the status comes from
            // getEnum(1), the logo is 'logo', and the organization is marked external. A
            // non-numeric third part throws NumberFormatException out of the constructor.
            this.linkStatus = CommunityUtil.CommunityUpdateResult.getEnum(Integer.parseInt(strings[2]));
            this.logoUrl = strings[3];
            this.external = true;
        }
    }

    /**
     * Reads in writeToParcel's order: id, name, the external flag as a one-element array, logo
     * URL, link status value, link type value, then refresh time.
     */
    public OrganizationInfo(Parcel in) {
        boolean[] boolVals = new boolean[1];
        this.organizationId = in.readString();
        this.organizationName = in.readString();
        in.readBooleanArray(boolVals);
        this.external = boolVals[0];
        this.logoUrl = in.readString();
        this.linkStatus = CommunityUtil.CommunityUpdateResult.getEnum(in.readInt());
        this.setOrganizationLinkType(in.readInt());
        long refreshDate = in.readLong();
        // A stored -1 means there was no refresh date, leaving the field null.
        if(refreshDate != -1) {
            this.lastRefreshDate = new Date(refreshDate);
        }
    }

    public OrganizationInfo(String organizationId, String organizationName, boolean external) {
        super();
        this.organizationId = organizationId;
        this.organizationName = organizationName;
        this.external = external;
    }

    public OrganizationInfo(boolean external) {
        super();
        this.external = external;
    }

    /**
     * Copies every field from the core model and converts the raw link status and link type
     * through their getEnum lookups.
     */
    public OrganizationInfo(IOrganizationInfo organizationInfo) {
        super();
        this.organizationId = organizationInfo.getOrganizationID();
        this.organizationName = organizationInfo.getOrganizationName();
        this.linkStatus = CommunityUtil.CommunityUpdateResult.getEnum(organizationInfo.getLinkStatus());

        this.logoUrl = organizationInfo.getLogoUrl();
        this.external = organizationInfo.isExternal();

        this.organizationLinkType = OrganizationLinkType.getEnum(organizationInfo.getOrganizationLinkType());
        this.lastRefreshDate = organizationInfo.getLastRefreshDate();
    }

    public void setExternal(boolean isExternal) {
        this.external = isExternal;
    }

    public void setOrganizationLinkType(int linkType) {
        this.organizationLinkType = OrganizationLinkType.getEnum(linkType);
    }

    public void setLastRefreshDate(Date date) {
        this.lastRefreshDate = date;
    }

    public OrganizationLinkType getOrganizationLinkType() {
        // Replaces a null link type with Undefined before returning, so callers always get a value
        // here.
        if(this.organizationLinkType == null) {
            this.organizationLinkType = OrganizationLinkType.Undefined;
        }
        return this.organizationLinkType;
    }

    public Date getLastRefreshDate() {
        return this.lastRefreshDate;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.organizationId);
        dest.writeString(this.organizationName);
        dest.writeBooleanArray(new boolean[]{this.external});
        dest.writeString(this.logoUrl);
        // A null link status is written as Blank's value, so reading it back gives Blank.
        if (this.linkStatus != null) {
            dest.writeInt(this.linkStatus.getValue());
        } else {
            dest.writeInt(CommunityUtil.CommunityUpdateResult.Blank.getValue());
        }
        dest.writeInt(this.organizationLinkType.getValue());
        // -1 marks a missing date, which the Parcel constructor maps back to null.
        dest.writeLong(this.lastRefreshDate == null ? -1 : lastRefreshDate.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void parseXml(XmlPullParser xpp, String parentTagName) throws XmlPullParserException, IOException {
        int eventType = xpp.next();
        while(XmlUtils.shouldContinueReading(xpp, eventType, parentTagName)) {
            if (eventType == 2) {
                // Tags are lower-cased so matching ignores case; unlisted tags are skipped.
                String tag = TextHelper.toLowerCase(XmlUtils.getLocalName(xpp));

                switch (tag) {
                    case "organizationid":
                        this.setOrganizationId(xpp.nextText());
                        break;
                    case "organizationname":
                        this.setOrganizationName(xpp.nextText());
                        break;
                    case "isexternal":
                        this.setExternal(xpp.nextText());
                        break;
                    case "logourl":
                        this.setLogoUrl(xpp.nextText());
                        break;
                    case "organizationlinktype":
                        // Any parse failure falls back to link type value 0 through
                        // setOrganizationLinkType.
                        try {
                            this.setOrganizationLinkType(Integer.parseInt(xpp.nextText()));
                        } catch (Exception e) {
                            this.setOrganizationLinkType(0);
                        }
                        break;
                    case "lastrefreshdate":
                        this.setLastRefreshDate(DateUtil.parseServer(xpp.nextText()));
                        break;
                }
            }
            eventType = xpp.next();
        }
    }

    public void setOrganizationId(String id) {
        this.organizationId = id;
    }

    public void setOrganizationName(String name) {
        this.organizationName = name;
    }

    /**
     * Boolean.valueOf gives true only for 'true' in any letter case; null or any other text gives
     * false.
     */
    public void setExternal(String isExternal) {
        this.external = Boolean.valueOf(isExternal);
    }

    public void setLogoUrl(String url) {
        this.logoUrl = url;
    }

    /**
     * Boxes the primitive flag, so the result is never null.
     */
    public Boolean isExternal() {
        return external;
    }

    public String getOrganizationId() {
        return this.organizationId;
    }

    public String getOrganizationName() {
        return this.organizationName;
    }

    /**
     * Returns the link status of this organization.
     */
    public CommunityUtil.CommunityUpdateResult getLinkStatus() {
        return linkStatus;
    }


    public static final Parcelable.Creator<OrganizationInfo> CREATOR = new Parcelable.Creator<OrganizationInfo>() {
        public OrganizationInfo createFromParcel(Parcel in) {
            return new OrganizationInfo(in);
        }

        public OrganizationInfo[] newArray(int size) {
            return new OrganizationInfo[size];
        }
    };

    @Override
    public String getImageId() {
        return this.logoUrl;
    }

    /**
     * Built from the logo URL, so organizations that share a logo URL share one cache entry.
     */
    @Override
    public String getCacheKey() {
        return BitmapCache.buildKey(getImageId());
    }
}
