/*
 * Shows a date as separate month, day and year text views, in the order given by the locale's
 * medium date pattern. init picks one of three layouts from that pattern, inflates it into this
 * view, and colors all three fields with the server accent color. setViewModel then fills the
 * fields and the month's content description, and the getters read back the day and month text
 * that is shown.
 */
package epic.mychart.android.library.shared.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.shared.picker.DateViewModel;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Displays a date as colored month, day and year fields, ordered by the locale's date pattern.
 */
public class DateView extends LinearLayout
{
    private TextView monthView;
    private TextView yearView;
    private TextView dayView;

    public DateView(Context context)
    {
        super(context);
        init();
    }

    public DateView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public DateView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        // Month-day-year is the fallback when the format is not a SimpleDateFormat, when its
        // pattern is empty, or when the pattern starts with anything but d or y.
        int layoutFile = R.layout.wp_general_card_date_mdy;
        DateFormat internalFormat = DateUtil.getFormat(DateUtil.DatePattern.MEDIUM_DATE);
        if (internalFormat instanceof SimpleDateFormat)
        {
            String format = ((SimpleDateFormat) internalFormat).toPattern();
            if (!StringUtils.isNullOrEmpty(format))
            {
                // Only the first pattern character matters, and case is ignored: "d MMM y" selects
                // day-month-year, "y MMM d" selects year-month-day, and "MMM d, y" keeps
                // month-day-year.
                switch (format.substring(0, 1).toLowerCase())
                {
                    case "d":
                    {
                        layoutFile = R.layout.wp_general_card_date_dmy;
                        break;
                    }
                    case "y":
                    {
                        layoutFile = R.layout.wp_general_card_date_ymd;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
        
        // Passing this view as the root attaches the inflated layout to it, so the three fields
        // are found beneath it.
        View layout = inflate(getContext(), layoutFile, this);

        monthView = (TextView)layout.findViewById(R.id.wp_date_view_month);
        yearView = (TextView)layout.findViewById(R.id.wp_date_view_year);
        dayView = (TextView)layout.findViewById(R.id.wp_date_view_day);
        // The day field is made visible whatever the chosen layout declares for it.
        dayView.setVisibility(VISIBLE);

        monthView.setTextColor(Session.getServerAccentColor());
        dayView.setTextColor(Session.getServerAccentColor());
        yearView.setTextColor(Session.getServerAccentColor());
    }

    public void setViewModel(DateViewModel viewModel)
    {
        monthView.setText(viewModel.getMonth());
        monthView.setContentDescription(viewModel.getMonthContentDescription());
        dayView.setText(viewModel.getDay());
        yearView.setText(viewModel.getYear());
    }

    public String getDayText()
    {
        return dayView.getText().toString();
    }
    public String getMonthText()
    {
        return monthView.getText().toString();
    }
}
