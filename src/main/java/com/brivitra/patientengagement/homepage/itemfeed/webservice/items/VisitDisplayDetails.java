/*
 * Holds the date, time, place and provider texts of one visit as read by Gson, and derives a Date
 * from the ISO date string. getDate parses through a component API fetched from
 * ComponentAPIProvider on every call, and getYear builds on getDate, falling back to the
 * serialized Year value whenever no date is produced. The remaining getters return the payload's
 * display texts unchanged.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;

public class VisitDisplayDetails {

    @SerializedName("DateIso")
    private String _dateIso;

    @SerializedName("DayDisplayText")
    private String _dayDisplayText;

    @SerializedName("WeekdayDisplayText")
    private String _weekdayDisplayText;

    @SerializedName("MonthDisplayText")
    private String _monthDisplayText;

    @SerializedName("Year")
    private int _year;

    @SerializedName("YearDisplayText")
    private String _yearDisplayText;

    @SerializedName("TimeDisplayText")
    private String _timeDisplayText;

    @SerializedName("DepartmentDisplayText")
    private String _departmentDisplayText;

    @SerializedName("ArrivalLocationDisplayText")
    private String _arrivalLocationDisplayText;

    @SerializedName("ProviderDisplayText")
    private String _providerDisplayText;

    public String getDayDisplayText() {
        return _dayDisplayText;
    }

    public String getWeekdayDisplayText() {
        return _weekdayDisplayText;
    }

    public String getMonthDisplayText() {
        return _monthDisplayText;
    }

    public String getYearDisplayText() {
        return _yearDisplayText;
    }

    public Date getDate() {
        // Fetched anew on each call; when no MyChartRef component is available the method returns
        // null.
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        // A null or empty DateIso also yields null, before any parsing is attempted.
        if (myChartRefComponentAPI != null && !StringUtils.isNullOrEmpty(_dateIso)) {
            return myChartRefComponentAPI.parseDate(_dateIso);
        }

        return null;
    }

    public int getYear() {
        // Each call parses the date again through getDate.
        Date date = getDate();
        if (date == null) {
            // Falls back to the Year key, which stays 0 when the payload lacks it.
            return _year;
        } else {
            // Calendar.getInstance uses the device's default time zone, so a date close to
            // midnight at year end can give a different year than a calendar set to another zone
            // would.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar.get(Calendar.YEAR);
        }
    }

    public String getTimeDisplayText() {
        return _timeDisplayText;
    }

    public String getDepartmentDisplayText() {
        return _departmentDisplayText;
    }

    public String getArrivalLocationDisplayText() {
        return _arrivalLocationDisplayText;
    }

    public String getProviderDisplayText() {
        return _providerDisplayText;
    }
}
