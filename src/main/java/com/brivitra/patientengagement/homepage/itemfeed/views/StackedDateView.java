/*
 * Shows a date as three stacked text views, with the day always in a large style. The layout
 * depends on two things: whether the date is at least 365 days from now (or forced far), and
 * whether the locale puts the month first. The child views and the brand color are looked up
 * lazily on the first setDateTexts call.
 */
package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.VisitDisplayDetails;

import java.util.Calendar;
import java.util.Date;

public class StackedDateView extends LinearLayout {
    public TextView topText;
    private TextView middleText;
    private TextView bottomText;
    private int textColor;

    public StackedDateView(Context context) {
        super(context);
    }

    public StackedDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StackedDateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * findViewById needs the three children already inflated. The organization's primary brand
     * color read here is the text color that every later style change reapplies.
     */
    private void bindViews() {
        topText = findViewById(R.id.wp_top_entry);
        middleText = findViewById(R.id.wp_middle_entry);
        bottomText = findViewById(R.id.wp_bottom_entry);
        textColor = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BRAND_PRIMARY);

    }

    public void setVisitDetails(VisitDisplayDetails details) {
        setVisitDetailsWithFlag(details, false);
    }

    public void setVisitDetailsWithFlag(VisitDisplayDetails details, boolean forceFar) {
        setDateTexts(details.getWeekdayDisplayText(), details.getMonthDisplayText(), details.getDayDisplayText(), details.getYearDisplayText(), details.getDate(), forceFar);

    }

    /**
     * clearText and setTextColor use the same fields, which stay null until this method has run.
     * Resulting rows: far and month-first gives month / day / year. Far and day-first gives day /
     * month / year. Near and month-first gives month / day / weekday. Near and day-first gives
     * weekday / day / month.
     */
    public void setDateTexts(String weekday, String month, String day, String year, Date date, boolean forceFar) {
        if (topText == null) {
            bindViews();
        }
        boolean farFromNow = isFarFromNow(date, forceFar);

        if (farFromNow) {
            if (LocaleUtil.isMonthFirst()) {
                setTopText(month, TextStyle.NORMAL);
                setMiddleText(day, TextStyle.LARGE);
                setBottomText(year, TextStyle.NORMAL);
            } else {
                setTopText(day, TextStyle.LARGE);
                setMiddleText(month, TextStyle.NORMAL);
                setBottomText(year, TextStyle.NORMAL);
            }
        } else {
            if (LocaleUtil.isMonthFirst()) {
                setTopText(month, TextStyle.NORMAL);
                setMiddleText(day, TextStyle.LARGE);
                setBottomText(weekday, TextStyle.NORMAL);
            } else {
                setTopText(weekday, TextStyle.NORMAL);
                setMiddleText(day, TextStyle.LARGE);
                setBottomText(month, TextStyle.NORMAL);
            }
        }
    }

    /**
     * Determines if a given date is at least a year away from the current date.
     *
     * @param date     The date to compare with the current date.
     * @param forceFar If true, the method will return true immediately.
     * @return true if the date is far away or the forceFar flag is true, otherwise false.
     */
    public static boolean isFarFromNow(Date date, boolean forceFar) {
        if (forceFar) {
            return true;
        }
        // A null date counts as near, so a weekday row is used.
        if (date == null) {
            return false;
        }

        Date currentDate = Calendar.getInstance().getTime();
        return isFarFromDate(date, currentDate, forceFar);
    }

    public static boolean isFarFromDate(Date date, Date compareTo, boolean forceFar) {
        if (forceFar) {
            return true;
        }
        // Days are whole 24-hour spans of the absolute difference, rounded down, so past and
        // future dates are treated alike. For example, 364 days and 23 hours gives 364 and returns
        // false, while exactly 365 days returns true.
        long diffInMilliseconds = Math.abs(date.getTime() - compareTo.getTime());
        long daysDifference = diffInMilliseconds / (24 * 60 * 60 * 1000);

        return daysDifference >= 365;
    }


    void setTopText(String text, TextStyle style) {
        topText.setText(text);
        applyTextStyle(topText, style);
    }

    void setMiddleText(String text, TextStyle style) {
        middleText.setText(text);
        applyTextStyle(middleText, style);
    }

    void setBottomText(String text, TextStyle style) {
        bottomText.setText(text);
        applyTextStyle(bottomText, style);
    }

    /**
     * The text appearance is applied first and the color afterwards, so the stored branded or
     * caller-set color is what shows. LARGE then replaces the style's size with 34sp.
     */
    private void applyTextStyle(TextView textView, TextStyle style) {
        switch (style) {
            case LARGE:
                textView.setTextAppearance(getContext(), R.style.WP_Text_Title1);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
                break;
            case NORMAL:
                textView.setTextAppearance(getContext(), R.style.WP_Text_Body);
                break;
        }
        textView.setTextColor(textColor);
    }

    public void clearText() {
        topText.setText("");
        middleText.setText("");
        bottomText.setText("");
    }

    /**
     * Stores the color so later applyTextStyle calls reuse it, then recolors the three current
     * views.
     */
    public void setTextColor(int color) {
        textColor = color;
        topText.setTextColor(textColor);
        middleText.setTextColor(color);
        bottomText.setTextColor(color);
    }

    enum TextStyle {
        LARGE, NORMAL
    }
}
