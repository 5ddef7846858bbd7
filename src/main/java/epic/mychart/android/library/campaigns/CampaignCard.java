package epic.mychart.android.library.campaigns;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.images.BitmapCache;
import epic.mychart.android.library.images.CacheableImage;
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
 * An object that encapsulates a card that contains information a user can use to take further action.
 */
public class CampaignCard implements IParcelable, CacheableImage
{
    private String title = "";
    private String text = "";
    private String imageUrl = "";
    private String campaignId = "";
    private List<CampaignButton> buttons = new ArrayList<>();
    private boolean wasScheduled;
    private boolean wasRequested;
    private Date actionLinkLastClickedDate;

    public CampaignCard()
    {

    }

    /**
     * The read order must match writeToParcel exactly.
     */
    public CampaignCard(Parcel in)
    {
        title = in.readString();
        text = in.readString();
        imageUrl = in.readString();
        campaignId = in.readString();
        in.readList(buttons, CampaignButton.class.getClassLoader());

        boolean[] booleanValues = new boolean[2];
        in.readBooleanArray(booleanValues);
        wasScheduled = booleanValues[0];
        wasRequested = booleanValues[1];

        //We write the date as a long. If this value is -1, the date should be null.
        long dateLong = in.readLong();
        // Any non-positive value, including the -1 written for null, leaves the date null. A date
        // at or before the epoch therefore also reads back as null.
        if(dateLong > 0)
        {
            actionLinkLastClickedDate = new Date(dateLong);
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
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(imageUrl);
        dest.writeString(campaignId);
        dest.writeList(buttons);

        boolean[] booleanValues = new boolean[2];
        booleanValues[0] = wasScheduled;
        booleanValues[1] = wasRequested;
        dest.writeBooleanArray(booleanValues);

        //When the date is null we write a -1 as the date value.
        dest.writeLong(actionLinkLastClickedDate == null ? -1 : actionLinkLastClickedDate.getTime());
    }

    public static final Creator<CampaignCard> CREATOR = new Creator<CampaignCard>()
    {
        @Override
        public CampaignCard createFromParcel(Parcel in)
        {
            return new CampaignCard(in);
        }

        @Override
        public CampaignCard[] newArray(int size)
        {
            return new CampaignCard[size];
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    public void parseXml(XmlPullParser parser, String nodeName) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        while (XmlUtils.shouldContinueReading(parser, eventType, nodeName))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String tagName = TextHelper.toLowerCase(XmlUtils.getLocalName(parser));
                switch (tagName) {
                    case "title":
                        setTitle(parser.nextText());
                        break;
                    case "text":
                        setText(parser.nextText());
                        break;
                    case "imageurl":
                        setImageUrl(parser.nextText());
                        break;
                    case "campaignid":
                        setCampaignId(parser.nextText());
                        break;
                    case "buttons":
                        // The list is cleared first, so a repeated buttons element replaces the
                        // earlier buttons rather than appending to them.
                        buttons.clear();
                        DataContainer<CampaignButton> buttonContainer = XmlUtils.readTypedList(parser, "CampaignButton", "Buttons", CampaignButton.class);
                        if (buttonContainer != null) {
                            buttons.addAll(buttonContainer.getObjects());
                        }
                        break;
                    case "wasscheduled":
                        setWasScheduled(Boolean.parseBoolean(parser.nextText()));
                        break;
                    case "wasrequested":
                        setWasRequested(Boolean.parseBoolean(parser.nextText()));
                        break;
                    case "actionlinklastclickeddate":
                        setActionLinkLastClickedDate(DateUtil.parse(parser.nextText(), DateUtil.DateStyle.ISO_8601));
                        break;
                }
            }

            eventType = parser.next();
        }
    }

    /**
     * Gets the title for the card.
     * @return The title for the card.
     */
    public String getTitle()
    {
        return title;
    }

    private void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * Gets the text body for the card.
     * @return The text body for the card.
     */
    public String getText()
    {
        return text;
    }

    private void setText(String text)
    {
        this.text = text;
    }

    private void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    /**
     * Gets the campaign ID for the card.
     * @return The ID for the card.
     */
    public String getCampaignId()
    {
        return campaignId;
    }

    private void setCampaignId(String campaignId)
    {
        this.campaignId = campaignId;
    }

    /**
     * Gets all of the buttons of the card.
     * @return The buttons of the card.
     */
    public List<CampaignButton> getButtons()
    {
        return buttons;
    }

    /**
     * Gets whether or not the campaign that this card represents was already scheduled.
     * @return True if the campaign was already scheduled. False if not.
     */
    public boolean isWasScheduled()
    {
        return wasScheduled;
    }

    public void setWasScheduled(boolean wasScheduled)
    {
        this.wasScheduled = wasScheduled;
    }

    /**
     * Gets whether or not the campaign that this card represents was requested.
     * @return True if the campaign was requested. False if not.
     */
    public boolean isWasRequested()
    {
        return wasRequested;
    }

    public void setWasRequested(boolean wasRequested)
    {
        this.wasRequested = wasRequested;
    }

    public void setActionLinkLastClickedDate(Date actionLinkLastClickedDate)
    {
        this.actionLinkLastClickedDate = actionLinkLastClickedDate;
    }

    /**
     * Gets the date and time the campaign's action link was last clicked on.
     * @return The date and time the campaign's action link was last clicked on.
     */
    public Date getActionLinkLastClickedDate()
    {
        return actionLinkLastClickedDate;
    }

    /**
     * Gets the button of the card that shows additional information.
     * @return The button with additional information on the campaign the card is representing. Null if no buttons meet this criteria.
     */
    public CampaignButton getButtonWithInfo()
    {
        for (CampaignButton button : getButtons())
        {
            // A button whose info type is null also counts here, because null is not NONE.
            if(button.getInfoButtonType() != CampaignButton.InfoButtonType.NONE)
            {
                return button;
            }
        }
        return null;
    }

    /**
     * Gets the button of the card that takes the user to a location where they can take action on the campaign.
     * @return The button that takes the user to a location where they can take action on the campaign. Null if no buttons meet this criteria.
     */
    public CampaignButton getButtonWithAction()
    {
        for (CampaignButton button : getButtons())
        {
            // A null action type also matches. The switch statements below would then throw a
            // NullPointerException when they switch on that null.
            if(button.getActionButtonType() != CampaignButton.ActionButtonType.NONE)
            {
                return button;
            }
        }
        return null;
    }

    /**
     * Gets whether or not the card is for a scheduling campaign that was already scheduled or requested.
     * @return True if the action button is for scheduling and the campaign was scheduled or requested. False if not.
     */
    public boolean isScheduledOrRequested()
    {
        // Only the first button with an action is considered. Later action buttons are ignored.
        CampaignButton actionButton = getButtonWithAction();
        if(actionButton == null)
        {
            return false;
        }
        else
        {
            switch (actionButton.getActionButtonType())
            {
                case SCHEDULING:
                    return isWasRequested() || isWasScheduled();
                case HYPERLINK:
                    return false;
                default:
                    return false;
            }
        }
    }

    /**
     * Gets whether or not the card is for a hyperlink campaign whose action link was already clicked.
     * @return True if the action button is a hyperlink and its link was clicked before. False if not.
     */
    public boolean wasHyperlinkVisited()
    {
        CampaignButton actionButton = getButtonWithAction();
        if(actionButton == null)
        {
            return false;
        }
        else
        {
            switch (actionButton.getActionButtonType())
            {
                case SCHEDULING:
                    return false;
                case HYPERLINK:
                    return getActionLinkLastClickedDate() != null;
                default:
                    return false;
            }
        }
    }

    @Override
    public String getImageId()
    {
        return imageUrl;
    }

    @Override
    public String getCacheKey()
    {
        // The cache key comes from the campaign ID, not the image URL. Cards that share an ID
        // share a cached image.
        return BitmapCache.buildKey(getCampaignId());
    }
}
