package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.images.BitmapCache;
import epic.mychart.android.library.images.ProviderImage;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a single comment on a test result.
 */
public class TestComment implements IParcelable, ProviderImage
{
    private String text;
    private Date date;
    private String viewedBy;
    private Date viewedDate;
    private String providerName;
    private String providerId;
    private String providerPhotoUrl;
    private boolean hasProviderPhotoOnBlob;
    private OrganizationInfo organization;

    public TestComment() {}

    /**
     * Returns this comments text.
     * 
     * @return This comments text.
     */
    public String getText()
    {
        // Throws NullPointerException when no text was set, because text starts null and parse
        // only sets it when a Text element is present.
        return text.trim();
    }

    /**
     * Sets the text of this comment.
     * 
     * @param text The text of this comment.
     */
    public void setText(String text)
    {
        this.text = text;
    }

    /**
     * Returns the date this comment was posted.
     *
     * @return The {@link java.util.Date} this comment was posted, or null if none was sent.
     */
    public Date getDate()
    {
        return date;
    }

    /**
     * Sets the date this comment was posted.
     * 
     * @param date The {@link java.util.Date} this comment was posted.
     */
    public void setDate(Date date)
    {
        this.date = date;
    }

    /**
     * Sets who viewed this comment.
     * 
     * @param viewedBy Who viewed this comment.
     */
    public void setViewedBy(String viewedBy)
    {
        this.viewedBy = viewedBy;
    }

    /**
     * Returns the date this comment was viewed
     * 
     * @return The {@link java.util.Date} this comment was viewed.
     */
    public Date getViewedDate()
    {
        return viewedDate;
    }

    /**
     * Sets the date this comment was viewed.
     * 
     * @param viewedDate The {@link java.util.Date} this comment was viewed.
     */
    public void setViewedDate(Date viewedDate)
    {
        this.viewedDate = viewedDate;
    }

    /**
     * The name of the provider who posted this comment, if applicable.
     * 
     * @return The name of the posting provider.
     */
    public String getProviderName()
    {
        return providerName;
    }

    /**
     * Sets the name of the provider who posted this comment.
     * 
     * @param providerName The name of the provider.
     */
    public void setProviderName(String providerName)
    {
        this.providerName = providerName;
    }

    /**
     * If applicable, the photo URL of the provider who posted this comment.
     * 
     * @return The provider's image url.
     */
    public String getProviderPhotoUrl() {
        return providerPhotoUrl;
    }

    /**
     * Sets the provider photo URL.
     *
     * @param providerPhotoUrl The URL.
     */
    public void setProviderPhotoUrl(String providerPhotoUrl) {
        this.providerPhotoUrl = providerPhotoUrl;
    }

    @Override
    public String getImageId() {
        return getProviderPhotoUrl();
    }

    @Override
    public boolean isBlobSupported()
    {
        return hasProviderPhotoOnBlob;
    }

    private void setHasProviderPhotoOnBlob(boolean hasProviderPhotoOnBlob)
    {
        this.hasProviderPhotoOnBlob = hasProviderPhotoOnBlob;
    }

    /**
     * Gets the providerId.
     *
     * @return The providerId.
     */
    @Override
    public String getProviderId()
    {
        return TextHelper.trimToEmpty(providerId);
    }

    /**
     * @param providerId an String representing providerId.
     */
    private void setProviderId(String providerId)
    {
        this.providerId = providerId;
    }

    @Override
    public String getCacheKey()
    {
        // A provider id takes priority over the photo URL for the cache key, so two comments by
        // the same provider in the same organization share one cached image.
        if (!StringUtils.isNullOrEmpty(getProviderId()))
        {
            return BitmapCache.buildProviderKey(getProviderId(), getOrganization());
        }

        if (!StringUtils.isNullOrEmpty(getImageId()))
        {
            return BitmapCache.buildKey(getImageId());
        }

        // Null when there is neither a provider id nor a photo URL.
        return null;
    }

    @Override
    public OrganizationInfo getOrganization() {
        return organization;
    }

    public void setOrganization(OrganizationInfo organization)
    {
        this.organization = organization;
    }

    @Override
    public void parseXml(XmlPullParser xpp, String endTag)
            throws XmlPullParserException, IOException
    {
        // Starts reading at the event after the opening tag and stops where
        // XmlUtils.shouldContinueReading decides, normally at endTag. Unknown elements are
        // skipped, and a repeated element overwrites the earlier value.
        int eventType = xpp.next();
        while (XmlUtils.shouldContinueReading(xpp, eventType, endTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String name = XmlUtils.getLocalName(xpp);

                if (name.equalsIgnoreCase("Date"))
                {
                    setDate(DateUtil.parseServer(xpp.nextText()));
                }
                else if (name.equalsIgnoreCase("ProviderName"))
                {
                    setProviderName(xpp.nextText());
                }
                else if (name.equalsIgnoreCase("ProviderPhotoURL"))
                {
                    setProviderPhotoUrl(xpp.nextText());
                }
                else if (name.equalsIgnoreCase("ProviderID"))
                {
                    setProviderId(xpp.nextText());
                }
                else if (name.equalsIgnoreCase("HasProviderPhotoOnBlob")) {
                    // Boolean.valueOf only gives true for "true" in any case; any other text, such
                    // as "1", gives false.
                    setHasProviderPhotoOnBlob(Boolean.valueOf(xpp.nextText()));
                }
                else if (name.equalsIgnoreCase("Text"))
                {
                    // Carriage returns are removed so line breaks stay as single newlines.
                    setText(TextHelper.removeCarriageReturns(xpp.nextText()));
                }
                else if (name.equalsIgnoreCase("ViewedBy"))
                {
                    setViewedBy(xpp.nextText());
                }
                else if (name.equalsIgnoreCase("ViewedDate"))
                {
                    setViewedDate(DateUtil.parseServer(xpp.nextText()));
                }
            }
            eventType = xpp.next();
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // A missing date is written as -1, so a real timestamp of exactly -1 ms would be read back
        // as null. The write order here must match the read order in the Parcel constructor.
        dest.writeLong(date == null ? -1 : date.getTime());
        dest.writeString(providerName);
        dest.writeString(providerPhotoUrl);
        dest.writeString(text);
        dest.writeString(viewedBy);
        dest.writeLong(viewedDate == null ? -1 : viewedDate.getTime());
        // Only these seven fields are parcelled; providerId and hasProviderPhotoOnBlob come back
        // as null and false after a round trip.
        dest.writeParcelable(organization, flags);
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one side must be
     * mirrored in the other.
     */
    public TestComment(Parcel source)
    {
        long date = source.readLong();
        if (date != -1)
            this.date = new Date(date);
        providerName = source.readString();
        providerPhotoUrl = source.readString();
        text = source.readString();
        viewedBy = source.readString();
        // Reuses the local date variable for the viewed date; the comment date has already been
        // stored, so the overwrite is harmless.
        date = source.readLong();
        if (date != -1)
            this.viewedDate = new Date(date);
        organization = source.readParcelable(OrganizationInfo.class.getClassLoader());
    }
    
    public static final Parcelable.Creator<TestComment> CREATOR = new Parcelable.Creator<TestComment>()
    {                                                                
        
        @Override
        public TestComment[] newArray(int size)
        {
            return new TestComment[size];
        }

        @Override
        public TestComment createFromParcel(Parcel source)
        {
            return new TestComment(source);
        }
        
    };

    public Parcelable.Creator<TestComment> creator = CREATOR;

}
