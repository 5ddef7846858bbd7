package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The IMyChartRefComponentAPI is the public interface to the MyChartRef component. It should contain any methods that need to be accessed by other
 * components.
 */
public interface IMyChartRefComponentAPI extends IComponentAPI {

    /**
     * Ways of signing in again after the first login; getSupportedSecondaryLoginMethods returns
     * the ones the device offers.
     */
    enum SecondaryLoginMethod { PASSCODE, FINGERPRINT, TOUCHID, FACEID }

    void storeValue(String key, String value);
    boolean isRefEnabled();
    boolean isAccessAllowed();
    void clearSession();

    Date parseDate(String dateString);

    Intent getRefIntent(PatientContext patientContext, Context context, String source, String actionURL, boolean ignoreDeepLink);
    Intent getRefLinkIntent(PatientContext patientContext, Context context, String sourceName, String sourceDescription, String url, String tabToSelect);
    Locale getLocale();
    /**
     * Takes a date string in UTC form and returns it formatted for display.
     */
    String formatDateString(String utcFormattedDateString);

    View getRefView(final Context context, final String sourceName, final String itemName, final String itemDetail,
                               final String date, final String textToShowIfNotRead, final boolean readFlag,
                               final boolean isMultiLine, final boolean enableCounter, final boolean clearCounter, final String counterLabel, final boolean hideDate,
                               final String extraDetails, final String dateColor);

    void setupSecondaryLogin(Context context);
    List<SecondaryLoginMethod> getSupportedSecondaryLoginMethods(Context context);

    /**
     * Gets the Intent that schedules an appointment for a health advisory.
     * @param patientContext The patient the appointment is for
     * @param context The context
     * @param reasonForVisitId The ID of the reason for the visit
     * @param topicId The ID of the health advisory topic
     * @param ignoreDeepLink true to open scheduling directly rather than through a deep link
     * @return The Intent, or null when scheduling is not available
     */
    Intent getSchedulingIntent(PatientContext patientContext, Context context, String reasonForVisitId, String topicId, boolean ignoreDeepLink);

    /**
     * Gets the Intent that shows the details of a health advisory.
     * @param patientContext The patient the advisory is for
     * @param context The context
     * @param topicId The ID of the health advisory topic
     * @param statusText The status of the advisory, as shown to the user
     * @param lastDoneText When the advisory was last done, as shown to the user
     * @param name The name of the advisory
     * @return The Intent, or null when the details cannot be shown
     */
    Intent getHealthAdvisoryIntent(PatientContext patientContext, Context context, String topicId, String statusText, String lastDoneText, String name);

    /**
     * @param accountId The ID of the signed-in account
     * @return The ID of the person the account last chose as the default, or null when none is stored
     */
    String getDefaultPersonId(String accountId);
}
