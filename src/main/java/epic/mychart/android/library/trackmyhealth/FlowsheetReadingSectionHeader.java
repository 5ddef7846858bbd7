/*
 * Gives a month heading that can sit in a list of flowsheet readings, as a FlowsheetReading
 * subclass whose value fields stay at their defaults. Its text depends on the stored date.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.Date;

/**
 * An object representing a reading section header
 */

class FlowsheetReadingSectionHeader extends FlowsheetReading
{
    private final Date sectionDate;

    public FlowsheetReadingSectionHeader(Date date)
    {
        super();
        sectionDate = date;
    }

    public String getHeaderText(Context context)
    {
        // A null date gives empty text rather than failing.
        if(sectionDate == null)
        {
            return "";
        }
        else if(DateUtil.isSameMonth(sectionDate, new Date()))
        {
            return context.getString(R.string.wp_flowsheet_row_detail_this_month);
        }
        else
        {
            return DateUtil.formatStyled(context, sectionDate, DateUtil.DateStyle.MONTH_YEAR);
        }
    }
}
