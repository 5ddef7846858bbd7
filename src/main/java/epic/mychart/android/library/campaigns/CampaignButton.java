/*
 * Holds one campaign-card button: its label, tooltip, destination URL, action and info kinds, and
 * its scheduling reason-for-visit and workflow values. parseXml fills the fields from the child
 * tags of a server XML element through private setters, so outside code can only read them through
 * the getters. The same fields cross process boundaries through writeToParcel and the Parcel
 * constructor, which must read and write in the same order. The two nested enums map integer codes
 * to kinds for both the XML parsing and the parcel round trip, and getReasonForVisit merges the
 * two reason-for-visit fields into one string.
 */
package epic.mychart.android.library.campaigns;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An object that encapsulates a button that appears on a campaign card.
 */
public class CampaignButton implements IParcelable
{
    private String label = "";
    private String tooltip = "";
    private String destinationUrl = "";
    /**
     * -1 marks that no code is set; getReasonForVisit checks for it, and parseXml leaves it at -1
     * when the scheduling reason tag is empty.
     */
    private int reasonForVisitCode = -1;
    private String workflow = "";
    /**
     * Text form of a reason for visit; when it is non-empty, getReasonForVisit returns it ahead of
     * reasonForVisitCode.
     */
    private String campaignReasonForVisit = "";
    private ActionButtonType actionButtonType;
    private CampaignButton.InfoButtonType infoButtonType;

    public CampaignButton()
    {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so changing one side
     * without the other shifts every later value. Type codes go through the enum lookups, so a
     * written 0 comes back as NONE and an unmatched code comes back as null.
     */
    public CampaignButton(Parcel in)
    {
        label = in.readString();
        tooltip = in.readString();
        destinationUrl = in.readString();
        actionButtonType = ActionButtonType.toActionButtonType(in.readInt());
        infoButtonType = InfoButtonType.toInfoButtonType(in.readInt());
        reasonForVisitCode = in.readInt();
        workflow = in.readString();
        campaignReasonForVisit = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(label);
        dest.writeString(tooltip);
        dest.writeString(destinationUrl);
        // A null type is written as 0, so after a round trip it reads back as NONE rather than
        // null.
        dest.writeInt(actionButtonType == null ? 0 : actionButtonType.getValue());
        dest.writeInt(infoButtonType == null ? 0 : infoButtonType.getValue());
        dest.writeInt(reasonForVisitCode);
        dest.writeString(workflow);
        dest.writeString(campaignReasonForVisit);
    }

    public static final Parcelable.Creator<CampaignButton> CREATOR = new Creator<CampaignButton>()
    {
        @Override
        public CampaignButton createFromParcel(Parcel in)
        {
            return new CampaignButton(in);
        }

        @Override
        public CampaignButton[] newArray(int size)
        {
            return new CampaignButton[size];
        }
    };

    /**
     * Consumes parser events after the current start tag until XmlUtils.shouldContinueReading
     * returns false for nodeName. Tag names are lowercased before matching, so "DestinationUrl"
     * and "destinationurl" both match, and tags with no case are passed over.
     */
    @Override
    public void parseXml(XmlPullParser parser, String nodeName) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        while (XmlUtils.shouldContinueReading(parser, eventType, nodeName))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                int errorCodeInt;
                String tagName = TextHelper.toLowerCase(XmlUtils.getLocalName(parser));
                switch (tagName) {
                    case "label":
                        setLabel(parser.nextText());
                        break;
                    case "tooltip":
                        setTooltip(parser.nextText());
                        break;
                    case "destinationurl":
                        setDestinationUrl(parser.nextText());
                        break;
                    case "actiontype":
                        try
                        {
                            // A non-numeric value such as "abc" lands in the catch and gives NONE,
                            // while a number with no matching kind, such as 7, makes
                            // toActionButtonType return null, which is stored as the type.
                            errorCodeInt = Integer.valueOf(parser.nextText());
                            setActionButtonType(ActionButtonType.toActionButtonType(errorCodeInt));
                        }
                        catch (NumberFormatException ex)
                        {
                            setActionButtonType(ActionButtonType.NONE);
                        }
                        break;
                    case "infotype":
                        try
                        {
                            errorCodeInt = Integer.valueOf(parser.nextText());
                            setInfoButtonType(InfoButtonType.toInfoButtonType(errorCodeInt));
                        }
                        catch (NumberFormatException ex)
                        {
                            setInfoButtonType(InfoButtonType.NONE);
                        }
                        break;
                    case "schedulingreasonforvisit":
                        // An empty value keeps the code at -1; otherwise the text is parsed as an
                        // int, so "42" gives 42.
                        String reasonForVisitString = parser.nextText();
                        if (!TextHelper.isNullOrEmpty(reasonForVisitString))
                        {
                            setReasonForVisitCode(Integer.parseInt(reasonForVisitString));
                        }
                        break;
                    case "schedulingworkflow":
                        setWorkflow(parser.nextText());
                        break;
                    case "campaignschedulingreasonforvisit":
                        setCampaignReasonForVisit(parser.nextText());
                        break;
                }
            }

            // After a tag is read, nextText has already moved to that element's end tag, so this
            // step moves on to the next sibling or the closing tag.
            eventType = parser.next();
        }
    }

    /**
     * Gets the text for the button.
     * @return The text for the button.
     */
    public String getLabel()
    {
        return label;
    }

    private void setLabel(String label)
    {
        this.label = label;
    }

    private void setTooltip(String toolTip)
    {
        this.tooltip = toolTip;
    }

    public String getDestinationUrl()
    {
        return destinationUrl;
    }

    private void setDestinationUrl(String destinationUrl)
    {
        this.destinationUrl = destinationUrl;
    }

    /**
     * Gets the type of action for the button.
     * @return The action for the button.
     */
    public ActionButtonType getActionButtonType()
    {
        return actionButtonType;
    }

    private void setActionButtonType(ActionButtonType actionButtonType)
    {
        this.actionButtonType = actionButtonType;
    }

    /**
     * Gets the type of info button to be displayed.
     * @return The info button type.
     */
    public InfoButtonType getInfoButtonType()
    {
        return infoButtonType;
    }

    private void setInfoButtonType(InfoButtonType infoButtonType)
    {
        this.infoButtonType = infoButtonType;
    }

    /**
     * Gets the reason for visit ID for the button.
     * @return The reason for visit ID for the button.
     */
    public String getReasonForVisit()
    {
        // Prefers the campaign text, then the numeric code, then an empty string. With empty
        // campaign text and code 42 the result is "42"; with neither set it is "".
        if(!TextHelper.isNullOrEmpty(campaignReasonForVisit))
        {
            return campaignReasonForVisit;
        }
        else if(reasonForVisitCode != -1)
        {
            return String.valueOf(reasonForVisitCode);
        }
        else
        {
            return "";
        }
    }

    private void setReasonForVisitCode(int reasonForVisit)
    {
        this.reasonForVisitCode = reasonForVisit;
    }

    /**
     * Gets the workflow ID for the button.
     * @return The workflow ID for the button.
     */
    public String getWorkflow()
    {
        return workflow;
    }

    private void setWorkflow(String workflow)
    {
        this.workflow = workflow;
    }

    private void setCampaignReasonForVisit(String campaignReasonForVisit)
    {
        this.campaignReasonForVisit = campaignReasonForVisit;
    }

    /**
     * Possible types for a button's action.
     */
    public enum ActionButtonType
    {
        /**
         * Indicates that no action should occur.
         */
        NONE(0),

        /**
         * Indicates that the action is to load a hyperlink.
         */
        HYPERLINK(1),

        /**
         * Indicates that the scheduling page should load.
         */
        SCHEDULING(2);

        private int _value;
        ActionButtonType(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }

        /**
         * Linear search over the three constants. Any code with no match, such as 3 or -1, returns
         * null, and callers store that null as it is.
         */
        public static ActionButtonType toActionButtonType(int value)
        {
            for (ActionButtonType e : ActionButtonType.values())
            {
                if (e.getValue() == value)
                {
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * Possible types for a button's information pop-up
     */
    public enum InfoButtonType
    {
        /**
         * Indicates that no info should be available.
         */
        NONE(0),

        /**
         * Indicates that the system should load a hyperlink.
         */
        HYPERLINK(1),

        /**
         * Indicates that the system should display a popup.
         */
        POPUP(2);

        private int _value;
        InfoButtonType(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }

        /**
         * Same lookup as for action types: 2 gives POPUP, and any code other than 0, 1 or 2 gives
         * null.
         */
        public static CampaignButton.InfoButtonType toInfoButtonType(int value)
        {
            for (CampaignButton.InfoButtonType e : CampaignButton.InfoButtonType.values())
            {
                if (e.getValue() == value)
                {
                    return e;
                }
            }
            return null;
        }
    }
}
