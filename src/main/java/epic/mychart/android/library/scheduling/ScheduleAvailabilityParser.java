package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScheduleAvailabilityParser implements XmlParsable
{
    private boolean allowed;
    private String reason = "";
    private boolean showTeamOptionBeforeSearch;
    private DataContainer<Category> reasons;

    @Override
    public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        int type = parser.next();
        String tag;

        while(XmlUtils.shouldContinueReading(parser, type, endTag))
        {
            if(type == XmlPullParser.START_TAG)
            {
                tag = XmlUtils.getLocalName(parser);

                if(tag.equals("Allowed"))
                {
                    // Boolean.parseBoolean gives true only for "true" ignoring case; any other
                    // text or a missing element leaves allowed false.
                    setAllowed(parser.nextText());
                }
                else if(tag.equals("Reason"))
                {
                    setReason(parser.nextText());
                }
                else if(tag.equals("ReasonsForVisit"))
                {
                    // Reads every ReasonForVisit child until the closing ReasonsForVisit tag.
                    reasons = XmlUtils.readTypedList(parser, "ReasonForVisit", "ReasonsForVisit", Category.class);
                }
                else if(tag.equals("ShowTeamOptionBeforeSearch"))
                {
                    setShowTeamOptionBeforeSearch(parser.nextText());
                }
            }

            type = parser.next();
        }

        // A response without ReasonsForVisit yields an empty container rather than null, so
        // getReasons never returns null after parse.
        if(reasons == null)
        {
            reasons = new DataContainer<>(0);
        }
    }

    /**
     * @return True if this patient is allowed to schedule an appointment.
     */
    public boolean isAllowed() { return allowed; }

    /**
     * Sets whether this patient is allowed to schedule an appointment.
     *
     * @param allowed Whether this patient is allowed to schedule an appointment.
     */
    public void setAllowed(String allowed) { this.allowed = Boolean.parseBoolean(allowed); }

    /**
     * Sets the reason why this patient is not allowed to schedule appointments.
     *
     * @param reason The reason why this patient is not allowed to schedule appointments.
     */
    public void setReason(String reason) { this.reason = reason; }

    /**
     * @return The DataContainer of Reasons for the type of appointment this patient can schedule. Will be empty if
     * none were parsed.
     */
    public DataContainer<Category> getReasons() { return reasons; }

    /**
     * Sets whether team option should be shown before search. Default value is false.
     *
     * @param showOption String value of whether team option should be shown before search.
     */
    public void setShowTeamOptionBeforeSearch(String showOption)
    {
        // Any value other than "true" (ignoring case) sets false.
        showTeamOptionBeforeSearch = Boolean.parseBoolean(showOption);
    }
}
