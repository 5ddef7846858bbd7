/*
 * Turns an alert's AlertInfo date fields into display strings for the date and the time, plus a
 * today flag. forAlert and forAlertWithOptions return null when the info block is empty or holds
 * neither APP_FORMATTED_DATE nor DATETIME_ISO; otherwise they run the private constructor.
 * fromFormattedDate instead wraps a ready string. The constructor uses APP_FORMATTED_DATE as given
 * when present. Only when the alert's count is 1 does it parse DATETIME_ISO, trying the ISO 8601
 * style, then the server-date style, then the server-time style.
 */
package epic.mychart.android.library.alerts;

import android.content.Context;

import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextHelper;

import java.util.Date;
import java.util.TimeZone;

/**
 * A class for storing a formatted date
 */

public class AlertFormattedDate implements IWPFormattedDate {
    private String formattedDate;
    private String formattedTime;
    private boolean today;

    /**
     * Leaves formattedTime null and today false, so isToday reports false whatever the string
     * holds.
     */
    public static AlertFormattedDate fromFormattedDate(String formattedDate) {
        AlertFormattedDate afd = new AlertFormattedDate();
        afd.formattedDate = formattedDate;
        return afd;
    }

    /**
     * Helper method to create a formatted date object for an Alert. This will return null if additional data required to format the date is missing
     */
    public static AlertFormattedDate forAlert(Context context, DummyAlert alert) {
        return forAlertWithOptions(context, alert, false);
    }

    public static AlertFormattedDate forAlertWithOptions(Context context, DummyAlert alert, boolean isTodayHeader) {
        if (alert.getAlertInfo().isEmpty())
            return null;
        if (TextHelper.isNullOrEmpty(alert.getAlertInfo().getValue(AlertInfo.AlertDataField.APP_FORMATTED_DATE))
                && TextHelper.isNullOrEmpty(alert.getAlertInfo().getValue(AlertInfo.AlertDataField.DATETIME_ISO)))
            return null;

        return new AlertFormattedDate(context, alert, isTodayHeader);
    }

    private AlertFormattedDate() {
    }

    private AlertFormattedDate(Context context, DummyAlert alert, boolean isTodayHeader) {
        if (!TextHelper.isNullOrEmpty(alert.getAlertInfo().getValue(AlertInfo.AlertDataField.APP_FORMATTED_DATE))) {
            formattedDate = alert.getAlertInfo().getValue(AlertInfo.AlertDataField.APP_FORMATTED_DATE);
        } else {
            // With a count other than 1 and no APP_FORMATTED_DATE, both strings stay null even
            // though forAlertWithOptions accepted the alert.
            if (alert.getCount() == 1) {
                String dateString = alert.getAlertInfo().getValue(AlertInfo.AlertDataField.DATETIME_ISO);

                Date date = DateUtil.parse(dateString, DateUtil.DateStyle.ISO_8601);

                TimeZone timeZone = null;
                boolean shouldIncludeTime;
                // Only a successful ISO parse counts as carrying a time, and only that path takes
                // the zone from the string; the date-only fallbacks leave timeZone null.
                if (date != null) {
                    shouldIncludeTime = true;
                    timeZone = DateUtil.parseTimeZone(dateString);
                } else {
                    shouldIncludeTime = false;
                    date = DateUtil.parse(dateString, DateUtil.DateStyle.SERVER_DATE);
                }

                if (date == null)
                    date = DateUtil.parse(dateString, DateUtil.DateStyle.SERVER_TIME);

                if (alert.getType() == AlertType.TELEMEDICINE)
                    timeZone = TimeZone.getDefault();

                DateUtil.DateStyle dateStyle = DateUtil.DateStyle.FULL;

                if (DateUtil.isToday(date, timeZone)) {
                    // Example: an ISO value dated today gives TIME style, or FULL when
                    // isTodayHeader is true; a SERVER_DATE value dated today always gives FULL.
                    dateStyle = (shouldIncludeTime && !isTodayHeader) ? DateUtil.DateStyle.TIME : DateUtil.DateStyle.FULL;
                    today = true;
                }

                formattedDate = DateUtil.formatWithStyle(context, date, dateStyle, timeZone);
                // The time string is built for every parsed date, even when the chosen date style
                // left the time out.
                formattedTime = DateUtil.formatWithStyle(context, date, DateUtil.DateStyle.TIME, timeZone);
            }
        }
    }

    @Override
    public boolean isToday() {
        return today;
    }

    @Override
    public String getFormattedDate() {
        return formattedDate;
    }

    @Override
    public String getFormattedTime() {
        return formattedTime;
    }

    @Override
    public String toString() {
        return getFormattedDate();
    }
}
