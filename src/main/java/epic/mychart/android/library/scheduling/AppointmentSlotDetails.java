/*
 * Builds the details of one appointment slot from an XML pull parser: parseXml walks the child
 * elements of the element it was called for and hands each recognised tag either to a private
 * setter that converts its text, or to a nested parser for categories and lists. It ignores any
 * other tag. Callers then read the parsed values through the public getters, so those values are
 * only filled after parseXml has run; the resource list, for one, is null until then.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppointmentSlotDetails implements XmlParsable
{
    /**
     * Each boolean stays false when its tag is absent, since only the matching setter changes it.
     */
    private boolean commentsRequired;
    private String copayAmount;
    private Date date;
    private ArrayList<SchedulingInfoParser> departmentInstructions;
    private String errorCode;
    private boolean isRemote;
    /**
     * Slot length from the Length tag; it is 0 both when the tag is missing and when its text is
     * not an integer.
     */
    private int length;
    private ArrayList<ScheduleResourcesParser> resources;
    private String schedulingInstructions;
    /**
     * Date and time arrive in separate tags and are parsed with different DateUtil styles,
     * SERVER_DATE and SERVER_TIME, so they are kept as two Date fields.
     */
    private Date time;

    /**
     * Final and created up front, so these getters never return null; parseXml fills them in place
     * through their own parseXml calls rather than replacing them.
     */
    private final Category reasonForVisit = new Category();
    private final Category visitType = new Category();
    private final ArrayList<String> warnings = new ArrayList<String>();

    /**
     * Called with the parser on the element named startTag; the first next() moves into its
     * children, and the loop stops once XmlUtils.shouldContinueReading reports that element has
     * been read.
     */
    @Override
    public void parseXml(XmlPullParser xmlParser, String startTag) throws XmlPullParserException, IOException
    {
        //Read tags from the xml parser until we finish reading the tag this object is named after
        int event = xmlParser.next();
        while (XmlUtils.shouldContinueReading(xmlParser, event, startTag))
        {
            if (event == XmlPullParser.START_TAG)
            {
                String tagName = XmlUtils.getLocalName(xmlParser);

                //Intialize each object based off the tag
                if (tagName.equals("CommentsRequired"))
                {
                    // nextText reads the element's text and leaves the parser on its end tag, so
                    // the next() at the bottom of the loop moves past it.
                    setCommentsRequired(xmlParser.nextText());
                } else if (tagName.equals("CopayAmount"))
                {
                    setCopayAmount(xmlParser.nextText());
                } else if (tagName.equals("Date"))
                {
                    setDate(xmlParser.nextText());
                } else if (tagName.equals("DepartmentInstructions"))
                {
                    // The list helper consumes the whole DepartmentInstructions element, building
                    // a SchedulingInfoParser for each DepartmentInstruction child; a second
                    // element of the same name would replace the list.
                    departmentInstructions = XmlUtils.readTypedList(xmlParser, "DepartmentInstruction", "DepartmentInstructions", SchedulingInfoParser.class).getObjects();
                } else if (tagName.equals("ErrorCode"))
                {
                    setErrorCode(xmlParser.nextText());
                } else if (tagName.equals("IsRemote"))
                {
                    setIsRemote(xmlParser.nextText());
                } else if (tagName.equals("Length"))
                {
                    setLength(xmlParser.nextText());
                } else if (tagName.equals("ReasonForVisit"))
                {
                    // The nested category reads up to its own closing tag, so its child elements
                    // never reach the tag checks in this loop.
                    reasonForVisit.parseXml(xmlParser, "ReasonForVisit");
                } else if (tagName.equals("Resources"))
                {
                    resources = XmlUtils.readTypedList(xmlParser, "AppointmentResourceWithDepartmentDetails", "Resources",
                            ScheduleResourcesParser.class).getObjects();
                } else if (tagName.equals("SchedulingInstructions"))
                {
                    setSchedulingInstructions(xmlParser.nextText());
                } else if (tagName.equals("Time"))
                {
                    setTime(xmlParser.nextText());
                } else if (tagName.equals("VisitType"))
                {
                    visitType.parseXml(xmlParser, "VisitType");
                } else if (tagName.equals("Warnings"))
                {
                    //Get any warnings from this appointment slot.
                    XmlUtils.readStringsUntil(xmlParser, event, warnings, "Warnings");
                }
            }
            event = xmlParser.next();
        }

        // Make sure we've initialized the arrays.
        if (departmentInstructions == null)
            departmentInstructions = new ArrayList<>();
        // Filling in empty lists after the loop means a slot with no Resources or
        // DepartmentInstructions element still yields non-null lists.
        if (resources == null)
            resources = new ArrayList<>();
    }

    public boolean isCommentsRequired()
    {
        return commentsRequired;
    }

    private void setCommentsRequired(String commentsRequired)
    {
        // Boolean.parseBoolean gives true only for "true" in any letter case; "1", "yes" or null
        // give false.
        this.commentsRequired = Boolean.parseBoolean(commentsRequired);
    }

    private void setCopayAmount(String copayAmount)
    {
        this.copayAmount = copayAmount;
    }

    public Date getDate()
    {
        return date;
    }

    private void setDate(String date)
    {
        this.date = DateUtil.parse(date, DateUtil.DateStyle.SERVER_DATE);
    }

    public String getErrorCode()
    {
        return errorCode;
    }

    private void setErrorCode(String errorCode)
    {
        this.errorCode = errorCode;
    }

    private void setIsRemote(String isRemote)
    {
        this.isRemote = Boolean.parseBoolean(isRemote);
    }

    private void setLength(String length)
    {
        try
        {
            // For example "30" gives 30, while "30.5", "" or null make parseInt throw, and the
            // catch stores 0.
            this.length = Integer.parseInt(length);
        } catch (Exception e)
        {
            this.length = 0;
        }
    }

    public Category getVisitType()
    {
        return visitType;
    }

    public Category getReasonForVisit()
    {
        return reasonForVisit;
    }

    /**
     * Null if called before parseXml; afterwards at least an empty list.
     */
    public ArrayList<ScheduleResourcesParser> getResources()
    {
        return resources;
    }

    public String getSchedulingInstructions()
    {
        return schedulingInstructions;
    }

    private void setSchedulingInstructions(String schedulingInstructions)
    {
        this.schedulingInstructions = schedulingInstructions;
    }

    public Date getTime()
    {
        return time;
    }

    private void setTime(String time)
    {
        this.time = DateUtil.parse(time, DateUtil.DateStyle.SERVER_TIME);
    }

    /**
     * Returns the live list, so changes made by a caller show up in this object.
     */
    public ArrayList<String> getWarnings()
    {
        return warnings;
    }
}
