/*
 * Parses a scheduling search response: whether scheduling is possible, a numeric error code, and
 * typed lists of centers, departments and providers. parseXml loops over pull-parser events until
 * XmlUtils reports the end tag. Single-value tags read their text with nextText, and each list
 * wrapper tag is handed to XmlUtils.readTypedList with its item and wrapper tag names. After the
 * loop, any list still null is replaced with an empty DataContainer.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SchedulingResultParser implements XmlParsable
{
    private long errorCode;
    private boolean canSchedule;
    private DataContainer<Category> centers;
    private DataContainer<Department> departments;
    private DataContainer<Provider> providers;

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

                // Unmatched tags are not skipped as a block; the loop keeps visiting their
                // children, so a matching name nested inside them is also read.
                if(tag.equals("CanSchedule"))
                {
                    setCanSchedule(parser.nextText());
                }
                else if(tag.equals("Centers"))
                {
                    centers = XmlUtils.readTypedList(parser, "Center", "Centers", Category.class);
                }
                else if(tag.equals("Error"))
                {
                    setError(parser.nextText());
                }
                else if(tag.equals("SchedulingDepartments"))
                {
                    departments = XmlUtils.readTypedList(parser, "SchedulingDepartment", "SchedulingDepartments", Department.class);
                }
                else if(tag.equals("SchedulingProviders"))
                {
                    providers = XmlUtils.readTypedList(parser, "SchedulingProvider", "SchedulingProviders", Provider.class);
                }
            }

            type = parser.next();
        }

        // An absent wrapper tag therefore looks the same to callers as an empty list.
        if(centers == null)
        {
            centers = new DataContainer<>(0);
        }
        if(departments == null)
        {
            departments = new DataContainer<>(0);
        }
        if(providers == null)
        {
            providers = new DataContainer<>(0);
        }
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; "1" or "yes" give false.
     */
    private void setCanSchedule(String canSchedule) { this.canSchedule = Boolean.parseBoolean(canSchedule); }

    /**
     * @return a DataContainer of the Centers parsed from the response. The DataContainer will be empty if none were
     * present.
     */
    public DataContainer<Category> getCenters() { return centers; }

    /**
     * Text that is not a valid long, such as "abc" or a number beyond the long range, sets
     * errorCode to 0; "-3" gives -3.
     */
    private void setError(String error)
    {
        try
        {
            this.errorCode = Long.parseLong(error);
        }
        catch(Exception ex)
        {
            this.errorCode = 0;
        }
    }

    /**
     * @return a DataContainer of the Scheduling Departments parsed from the response.
     */
    public DataContainer<Department> getDepartments() { return departments; }

    /**
     * @return a DataContainer of the Scheduling Providers parsed from the response. The DataContainer will be empty
     * if none were present.
     */
    public DataContainer<Provider> getProviders() { return providers; }
}
