package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IEducationWebViewComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.component.IHealthSummaryBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMedicationsBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMessageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.IQuestionnairesBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.ITestResultDetailComponentAPI;
import com.brivitra.patientengagement.core.component.ITrackMyHealthComponentAPI;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.api.shared.IWPPerson;
import epic.mychart.android.library.appointments.AppointmentsFragment;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.customactivities.TitledWebViewActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.healthadvisories.HealthAdvisoryMarkCompleteActivity;
import epic.mychart.android.library.healthsummary.HealthSummaryFragment;
import epic.mychart.android.library.medications.MedicationsFragment;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.messages.Message;
import epic.mychart.android.library.scheduling.ScheduleStartActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.todo.EducationWebViewActivity;
import epic.mychart.android.library.todo.PatientAssignedQuestionnaireWebViewActivity;
import epic.mychart.android.library.trackmyhealth.TrackMyHealthActivity;

/**
 * The app's side of the components: through it the components open the app's screens and read the
 * app's session. One instance serves every component key that the app itself answers.
 */
public class MyChartRefComponentAPI implements IMyChartRefComponentAPI,
        IMedicationsBridgingComponentAPI,
        IQuestionnairesBridgingComponentAPI,
        IEducationWebViewComponentAPI,
        IAppointmentComponentAPI,
        ITrackMyHealthComponentAPI,
        IMessageComponentAPI,
        ITestResultDetailComponentAPI,
        IH2GManageMyAccountComponentAPI,
        IHealthSummaryBridgingComponentAPI,
        IApplicationComponentAPI,
        IDeepLinkComponentAPI
{
    private static final String EXTRA_COMMUNITY_UPDATE_CONTEXT = "communityUpdateContextURL";

    //region IMyChartRefComponentAPI

    /**
     * Keeps the default person (the value) that an account (the key) chose on this device, where
     * getDefaultPersonId reads it.
     */
    @Override
    public void storeValue(String key, String value)
    {
        DeviceManager.setDefaultPerson(key, value);
    }

    @Override
    public boolean isRefEnabled()
    {
        return CurrencyFormatter.isLoggedIn();
    }

    @Override
    public boolean isAccessAllowed()
    {
        return CurrencyFormatter.isLoggedIn();
    }

    @Override
    public void clearSession()
    {
        CurrencyFormatter.clearState();
    }

    @Override
    public Date parseDate(String dateString)
    {
        return DateUtil.parseServer(dateString);
    }

    /**
     * @return The intent that opens the app's feature that the link names, or the app's home when
     * a pending deep link is to be ignored or the link names no feature the patient can use.
     */
    @Override
    public Intent getRefIntent(PatientContext patientContext, Context context, String source, String actionURL, boolean ignoreDeepLink)
    {
        Intent intent = null;
        if (!ignoreDeepLink && DeepLinkManager.isDeepLink(actionURL))
        {
            intent = DeepLinkManager.launchUrlForPerson(context, DeepLinkManager.getFeatureForUrl(actionURL), actionURL, getPerson(patientContext));
        }
        if (intent == null)
        {
            DebugLogger.getInstance().log("Opening the app's home from " + source);
            intent = MyChartManager.getMainActivityIntentInternal(context);
        }
        return intent;
    }

    /**
     * @return The intent that shows the web page, titled with the name of where it comes from.
     */
    @Override
    public Intent getRefLinkIntent(PatientContext patientContext, Context context, String sourceName, String sourceDescription, String url, String tabToSelect)
    {
        return TitledWebViewActivity.createIntent(context, url, null);
    }

    @Override
    public Locale getLocale()
    {
        return LocaleUtil.getCurrentLocale();
    }

    /**
     * @return The server's date and time shown in the user's short date and time style.
     */
    @Override
    public String formatDateString(String utcFormattedDateString)
    {
        return DateUtil.formatStyled(MyChartManager.applicationContext, DateUtil.parseServer(utcFormattedDateString), DateUtil.DateStyle.DATETIME);
    }

    /**
     * Builds the view of an item of the app shown in a component's list: where it comes from, its
     * name, its detail and date, and, while unread, the unread text and the counter.
     */
    @Override
    public View getRefView(Context context, String sourceName, String itemName, String itemDetail, String date,
                           String textToShowIfNotRead, boolean readFlag, boolean isMultiLine, boolean enableCounter,
                           boolean clearCounter, String counterLabel, boolean hideDate, String extraDetails, String dateColor)
    {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = context.getResources().getDimensionPixelSize(epic.mychart.android.library.R.dimen.wp_general_padding);
        layout.setPadding(padding, padding, padding, padding);

        TextView sourceView = addText(layout, sourceName, false);
        if (sourceView != null)
        {
            sourceView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        addText(layout, itemName, false);
        addText(layout, itemDetail, !isMultiLine);
        if (!hideDate)
        {
            TextView dateView = addText(layout, date, true);
            if (dateView != null && !TextHelper.isNullOrEmpty(dateColor))
            {
                dateView.setTextColor(ViewUtil.parseColor(dateColor));
            }
        }
        addText(layout, extraDetails, !isMultiLine);
        if (!readFlag)
        {
            addText(layout, textToShowIfNotRead, true);
        }
        if (enableCounter && !clearCounter)
        {
            addText(layout, counterLabel, true);
        }
        return layout;
    }

    private static TextView addText(LinearLayout layout, String text, boolean singleLine)
    {
        if (TextHelper.isNullOrEmpty(text))
        {
            return null;
        }
        TextView view = new TextView(layout.getContext());
        view.setText(text);
        view.setSingleLine(singleLine);
        layout.addView(view);
        return view;
    }

    /**
     * Its callers run it once the to-do list loads or changes, when questionnaires open and when a
     * hospital stay ends: what the patient has to do has changed, so the patient's alerts (the
     * home screen's badges) are asked for again.
     */
    @Override
    public void setupSecondaryLogin(Context context)
    {
        AlertCache.getInstance().refreshAccount(context, Session.getCurrentPatientAccess());
    }

    /**
     * @return A passcode, and the fingerprint when the device reads one and has one enrolled.
     */
    @Override
    public List<SecondaryLoginMethod> getSupportedSecondaryLoginMethods(Context context)
    {
        List<SecondaryLoginMethod> methods = new ArrayList<>();
        methods.add(SecondaryLoginMethod.PASSCODE);
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        if (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints())
        {
            methods.add(SecondaryLoginMethod.FINGERPRINT);
        }
        return methods;
    }

    /**
     * @return The intent that starts scheduling, or the app's home when a pending deep link is to be
     * ignored.
     */
    @Override
    public Intent getSchedulingIntent(PatientContext patientContext, Context context, String reasonForVisitId, String topicId, boolean ignoreDeepLink)
    {
        if (ignoreDeepLink)
        {
            return MyChartManager.getMainActivityIntentInternal(context);
        }
        return ScheduleStartActivity.createIntent(context, ScheduleStartActivity.ScheduleOrigin.LIBRARY);
    }

    @Override
    public Intent getHealthAdvisoryIntent(PatientContext patientContext, Context context, String topicId, String statusText, String lastDoneText, String name)
    {
        return HealthAdvisoryMarkCompleteActivity.createIntent(context, topicId, statusText, lastDoneText, name);
    }

    @Override
    public String getDefaultPersonId(String accountId)
    {
        return DeviceManager.getDefaultPerson(accountId);
    }

    //endregion

    //region Bridges to the app's screens

    @Override
    public Fragment getMedicationsBridgingFragment(Activity activity)
    {
        return MedicationsFragment.newInstance();
    }

    /**
     * @return Whether the medications show in the app's own screen, rather than as a web page.
     */
    @Override
    public boolean isMedicationsBridgingEnabled()
    {
        return !Session.hasMoMedications();
    }

    @Override
    public Intent getQuestionnaireIntent(PatientContext patientContext, Context context, String questionnaireId, String taskId, String taskInstant)
    {
        return PatientAssignedQuestionnaireWebViewActivity.createIntent(context, questionnaireId, taskId, taskInstant);
    }

    @Override
    public Intent getEducationIntent(PatientContext patientContext, Context context, String educationTopic, String taskId, String taskInstant, String taskName)
    {
        return EducationWebViewActivity.createIntent(context, educationTopic, taskId, taskInstant, taskName);
    }

    @Override
    public Intent getAppointmentIntent(Context context, IAppointmentProvider appointmentsList)
    {
        return AppointmentsFragment.createIntentForCsn(context, appointmentsList.getId());
    }

    @Override
    public Intent getAppointmentDetailIntent(PatientContext patientContext, Context context, String appointmentId)
    {
        return AppointmentsFragment.createIntentForCsn(context, appointmentId);
    }

    @Override
    public Intent getAppointmentListIntent(PatientContext patientContext, Context context, String startDate, String endDate)
    {
        return AppointmentsFragment.createIntent(context);
    }

    @Override
    public ComponentAccessResult getAppointmentAccess()
    {
        return getFeatureAccess(SpringboardFeature.APPOINTMENTS_LIST);
    }

    @Override
    public Intent getTrackMyHealthIntent(PatientContext patientContext, Context context)
    {
        return TrackMyHealthActivity.createIntent(context);
    }

    /**
     * @return The intent that writes a medical advice message.
     */
    @Override
    public Intent getMessageIntent(PatientContext patientContext, Context context, IMessageProvider orgContext)
    {
        return ComposeActivity.createIntent(context, Message.MessageType.kMessageTypeMedicalAdvice);
    }

    /**
     * @return The intent that writes a medical advice message.
     */
    @Override
    public Intent getComposeMessageIntent(PatientContext patientContext, Context context, String providerName, String providerId,
                                          String providerContactDepartmentId, String providerContactDepartmentName,
                                          String oocStartDate, boolean checkPcd, boolean canRespondWithAttachments,
                                          boolean canCarbonCopyOthers, boolean canSendUrgentMessage, String messageId,
                                          boolean replyWithAttachment, String subject, String messageBody)
    {
        return ComposeActivity.createIntent(context, Message.MessageType.kMessageTypeMedicalAdvice);
    }

    @Override
    public ComponentAccessResult getMessageAccess(PatientContext patientContext)
    {
        return getFeatureAccess(SpringboardFeature.MESSAGES_LIST);
    }

    @Override
    public Intent getTestResultDetailIntent(PatientContext patientContext, Context context, String compKey, String materialName,
                                            IOrganizationInfo organizationInfo, String recordDate, String birthSex)
    {
        return TestResultDetailActivity.createIntent(context, Session.getLocalUserIndex(), compKey);
    }

    /**
     * @return Whether the patient may see test results and their details.
     */
    @Override
    public ComponentAccessResult getTestResultDetailAccess(PatientContext patientContext, IOrganizationInfo orgContext)
    {
        ComponentAccessResult access = getFeatureAccess(SpringboardFeature.TEST_RESULTS_LIST);
        if (access == ComponentAccessResult.ACCESS_ALLOWED && !Session.hasCurrentFlag("LABDETAILS"))
        {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        return access;
    }

    /**
     * @return The intent that opens the linked accounts page at the records that need updating.
     */
    @Override
    public Intent getCommunityUpdateIntent(PatientContext patientContext, Context context, CommunityUpdateContext communityUpdateContext)
    {
        Intent intent = WebCommunityManageMyAccountsActivity.createIntent(context);
        intent.putExtra(EXTRA_COMMUNITY_UPDATE_CONTEXT, communityUpdateContext.getValue());
        return intent;
    }

    /**
     * Opens the app's link, or the web page, from outside a screen.
     */
    @Override
    public void openUrl(String destinationURL)
    {
        Context context = MyChartManager.applicationContext;
        if (DeepLinkManager.isDeepLink(destinationURL))
        {
            DeepLinkManager.launchUrlSimple(context, destinationURL);
        }
        else
        {
            Intent intent = TitledWebViewActivity.createIntent(context, destinationURL, null);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void launchManageMyAccount(Context context)
    {
        Intent intent = WebCommunityManageMyAccountsActivity.createIntent(context);
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public boolean isManageMyAccountEnabled()
    {
        return SpringboardFeature.COMMUNITY_MANAGE.isFeatureEnabled();
    }

    @Override
    public Fragment getHealthSummaryFragment(Context context)
    {
        return new HealthSummaryFragment();
    }

    //endregion

    //region IApplicationComponentAPI

    /**
     * The home page's Log Out entry calls this: logs the user out, back to the app's start;
     * without a screen, only ends the session.
     */
    @Override
    public void startApplication(Context context)
    {
        if (context instanceof Activity)
        {
            CurrencyFormatter.logout((Activity)context, false, false);
        }
        else
        {
            CurrencyFormatter.clearState();
        }
    }

    /**
     * Opens the app's home for the person.
     */
    @Override
    public void startApplicationForPerson(Context context, IPEPerson person)
    {
        Intent intent = MyChartManager.getMainActivityIntentInternal(context, IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC, person);
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * @return Whether the library has been initialized.
     */
    @Override
    public boolean isInitialized()
    {
        try
        {
            return MyChartManager.getMyChartManager() != null;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Override
    public String getAppVersion()
    {
        return BuildInfo.getVersion();
    }

    /**
     * Logs the user out to pick another organization; without a screen, only ends the session.
     */
    @Override
    public void exitApplication(Context context)
    {
        if (context instanceof Activity)
        {
            CurrencyFormatter.logout((Activity)context, false, true);
        }
        else
        {
            CurrencyFormatter.clearState();
        }
    }

    @Override
    public boolean isAuthenticated()
    {
        return CurrencyFormatter.isLoggedIn();
    }

    @Override
    public void resetApplication()
    {
        CurrencyFormatter.clearState();
    }

    /**
     * Its callers go on only when this answers true: the engagement home page sets itself up, and
     * the web session loads its pages. Both need the user's session, so it answers whether the
     * user is logged in. A pending link opens its own screen in place of the home page.
     */
    @Override
    public boolean hasPendingDeepLink()
    {
        return CurrencyFormatter.isLoggedIn();
    }

    @Override
    public UserContext getUserContext()
    {
        return Session.getUserContext();
    }

    @Override
    public PatientContext getPatientContext()
    {
        return Session.getPatientContext();
    }

    //endregion

    //region IDeepLinkComponentAPI

    @Override
    public void handleDeepLink(Context context, IPEPerson person, String url, String orgId)
    {
        DeepLinkManager.launchUrl(context, url, toWPPerson(person));
    }

    /**
     * Opens the link whose host is the name and whose query is the parameters.
     */
    @Override
    public void launchDeepLink(Context context, IPEPerson person, String deepLinkName, String deepLinkParameters)
    {
        String url = DeepLinkManager.SCHEME + "://" + deepLinkName;
        if (!TextHelper.isNullOrEmpty(deepLinkParameters))
        {
            url += "?" + deepLinkParameters;
        }
        DeepLinkManager.launchUrl(context, url, toWPPerson(person));
    }

    @Override
    public void openDeepLink(Context context, IPEPerson person, String deepLink, String navTitle)
    {
        DeepLinkManager.launchUrl(context, deepLink, toWPPerson(person));
    }

    @Override
    public String buildDeepLinkUrl(String action, Map<String, String> parameters)
    {
        String url = DeepLinkManager.SCHEME + "://" + action;
        return parameters == null ? url : DeepLinkManager.appendToAppUrl(url, new HashMap<>(parameters));
    }

    @Override
    public Intent getDeepLinkIntent(String url, IPEPerson person, Context context)
    {
        return DeepLinkManager.launchUrlForPerson(context, DeepLinkManager.getFeatureForUrl(url), url, toWPPerson(person));
    }

    //endregion

    private static IWPPerson toWPPerson(IPEPerson person)
    {
        return person instanceof IWPPerson ? (IWPPerson)person : null;
    }

    private static ComponentAccessResult getFeatureAccess(SpringboardFeature feature)
    {
        if (!CurrencyFormatter.isLoggedIn())
        {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        if (!feature.isServerSupported())
        {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return feature.isSecurityEnabled() ? ComponentAccessResult.ACCESS_ALLOWED : ComponentAccessResult.MISSING_SECURITY;
    }

    private static IWPPerson getPerson(PatientContext patientContext)
    {
        if (patientContext != null && patientContext.getPatient() instanceof IWPPerson)
        {
            return (IWPPerson)patientContext.getPatient();
        }
        return Session.getCurrentPerson();
    }
}
