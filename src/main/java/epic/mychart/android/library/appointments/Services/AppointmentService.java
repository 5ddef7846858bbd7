package epic.mychart.android.library.appointments.Services;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.appointments.Models.AccessType;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.PastAppointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationGroup;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.ServiceTask.ServiceVersion;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;
import epic.mychart.android.library.webapp.WebLoginHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Services API helper class for appointment calls
 */
public final class AppointmentService {

    /**
     * @return True if we allow for scheduling of appointments, either through mobile scheduling or online scheduling.
     */
    public static boolean isSchedulingAvailable() {
        // Scheduling counts as available when either the native or the web path is on;
        // getSchedulingMode decides between the two.
        return isWebSchedulingEnabled() || isNativeSchedulingEnabled();
    }

    public static AccessType getSchedulingMode() {
        // Native scheduling is checked first, so when both flags are set the mode is NATIVE and
        // web scheduling is never offered.
        if(isNativeSchedulingEnabled()) {
            return AccessType.NATIVE;
        }
        else if(isWebSchedulingEnabled()) {
            return AccessType.WEB;
        }
        else {
            return AccessType.UNALLOWED;
        }
    }

    /**
     * @return True if we allow for mobile appointment scheduling of appointments.
     */
    private static boolean isNativeSchedulingEnabled() {
        return Session.hasCurrentFlag("MOBSCHED");
    }

    /**
     * @return True if one of the web scheduling features is enabled and mobile-optimized web is available.
     */
    public static boolean isWebSchedulingEnabled() {
        // A web scheduling flag alone is not enough; the mobile-optimized web pages must also be
        // enabled, because web scheduling opens those pages.
        return (Session.hasCurrentFlag("APPTSCHEDULE") || Session.hasCurrentFlag("MAKEAPPT") || Session.hasCurrentFlag("TKTSCHED"))
               && WebLoginHelper.isMobileOptimizedWebEnabled();
    }

    /**
     * Determines whether the user can reschedule an appointment.
     *
     * @param appointment The appointment to consider.
     */
    private static boolean canReschedule(final Appointment appointment) {
        // Each check below vetoes rescheduling. The appointment's own canReschedule answer is
        // asked only once every session-level and appointment-level condition passes.
        if (appointment.isSurgery()) {
            return false;
        }

        if (!Session.hasCurrentFlag("RESCHEDULEAPPT")) {
            return false;
        }

        if (!WebLoginHelper.isMobileOptimizedWebEnabled()) {
            return false;
        }

        // An appointment with component appointments is never rescheduled from here, whatever the
        // appointment itself reports.
        if (appointment.hasComponentAppointments()) {
            return false;
        }

        // An appointment from an external org can be rescheduled only when the session supports
        // H2G actions.
        if (appointment.isExternalOrg() && !Session.hasH2GActions()) {
            return false;
        }

        return appointment.canReschedule();
    }

    /**
     * Determines whether we can take any action on the appointment - whether it be a direct cancel, a cancel
     * request, or a call
     *
     * @param appointment The appointment we are trying to take action on.
     *
     * @return True if there is any action allowed on the appointment, False otherwise
     */
    public static boolean isActionable(Appointment appointment) {
        return getAppointmentAction(appointment) != ContactMethod.NONE;
    }

    /**
     * Returns what action we should take if we are trying to contact the provider for the given appointment.
     *
     * @param appt the upcoming appointment to take action on
     * @return appropriate contact method (or NONE if no contact is allowed)
     */
    public static ContactMethod getAppointmentAction(final Appointment appt) {
        boolean hasPhone = appt.hasContactPhone();
        boolean photoSupport = Session.hasProviderPhotos();
        boolean hasTelehealth = Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.XORG_TELEHEALTH);
        //If this org is external, need to have telehealth support. Otherwise, we can ignore the telehealth
        // feature flag.
        boolean requireTelehealthSupport = !appt.isExternalOrg() || hasTelehealth;

        // cancelAllowed being true is what unlocks cancel actions. Provider photo
        // support is required, and so is telehealth support when the org is external. If this is
        // false, the most that can be offered is a phone call.
        boolean cancelAllowed = photoSupport && requireTelehealthSupport; //Need to support telehealth & photos before we can allow for cancellations.

        // Surgeries never get a direct cancel or a cancel request, only a call when there is a
        // phone number to call.
        if (appt.isSurgery() || !cancelAllowed) {
            if (hasPhone) {
                return ContactMethod.CALL;
            }

            return ContactMethod.NONE;
        }

        // A direct cancel is preferred over a cancel request, and a cancel request over a call.
        // The first method allowed is the one returned.
        if (appt.canCancelDirect()) {
            return ContactMethod.DIRECT;
        }
        else if (appt.canCancel()) {
            return ContactMethod.REQUEST;
        }
        else if (hasPhone) {
            return ContactMethod.CALL;
        }

        return ContactMethod.NONE;
    }

    /**
     * Returns which options we have to cancel the appointment. Cancel could mean an in-app, webview, or phone call.
     *
     * @param appointment The appointment we are trying to cancel.
     */
    public static CancelOption getCancelOption(final Appointment appointment) {
        boolean canReschedule = AppointmentService.canReschedule(appointment);
        boolean isActionable = AppointmentService.isActionable(appointment);

        // The reschedule and cancel checks are combined into four outcomes. "Actionable" includes
        // the case where the only action is a call.
        if (canReschedule && isActionable) {
            return CancelOption.CANCEL_RESCHEDULE;
        }
        else if (canReschedule) {
            return CancelOption.RESCHEDULE;
        }
        else if (isActionable) {
            return CancelOption.CANCEL;
        }
        else {
            return CancelOption.NONE;
        }
    }

    /**
     * Returns the localized time zone name for the given date, taking daylight savings time into account.
     *
     * @param timeZone The time zone to get the name of.
     * @param date     The date used to determine if the time zone name should be the daylight savings version.
     */
    public static String getTimeZoneName(TimeZone timeZone, Date date) {
        if (timeZone == null) {
            timeZone = TimeZone.getDefault();
        }

        // The daylight name is used only when the zone observes DST and the given date falls
        // inside it. A zone without DST always gets its standard name.
        boolean daylightSavingsTime = timeZone.useDaylightTime() && timeZone.inDaylightTime(date);

        int style = TimeZone.SHORT;

        return timeZone.getDisplayName(daylightSavingsTime, style, LocaleUtil.getFormatterLocale());
    }

    /**
     * Gets the users future appointments from the server
     *
     * @param callback Callback for the result or the failure
     */
    public static void getFutureAppointments(final FutureAppointmentsCallback callback) {
        // H2G sessions post to the 2017 endpoint and get an OrganizationGroup back. Its name field
        // carries the raw response XML, which is parsed here. Other sessions use the older GET
        // endpoints and return an empty organization list.
        if (Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED)) {
            ServiceTask<OrganizationGroup> task = new ServiceTask<>(new ServiceCallback<OrganizationGroup>() {
                @Override
                public void onSuccess(final OrganizationGroup orgGroup) {
                    AppointmentListResponse apptListResult = new AppointmentListResponse();

                    try {
                        // If parsing fails, onFailure receives null rather than a ServiceResult,
                        // so callbacks must handle a null result.
                        apptListResult.parseXml(XmlUtils.createParser(orgGroup.getName()), "GetFutureAppointmentsResponse");
                        callback.onSuccess(apptListResult, orgGroup.getOrganizations());
                    }
                    catch (IOException | XmlPullParserException ex) {
                        callback.onFailure(null);
                    }
                }

                @Override
                public void onFailure(final ServiceResult result) {
                    callback.onFailure(result);
                }
            });

            task.setService(ServiceVersion.MyChart_2017_Service);
            // Telehealth visits are excluded unless the session has the upcoming ED visits
            // feature. This controls the visitCategoryList sent in the request.
            boolean excludeTelehealth = !Session.hasFeature2019(AuthenticateResponse.HomeFeatureFlags.UPCOMING_ED_VISITS);
            try {
                task.setResultClass(OrganizationGroup.class);
                task.post("Visits/FutureAppointments", buildFutureAppointmentsRequest(true, excludeTelehealth, false), Session.getLocalUserIndex());
            }
            catch (IOException ex) {
                callback.onFailure(new ServiceResult(ex));
            }
        }
        else {
            ServiceTask<AppointmentListResponse> task = new ServiceTask<>(new ServiceCallback<AppointmentListResponse>() {
                @Override
                public void onSuccess(AppointmentListResponse result) {
                    callback.onSuccess(result, new ArrayList<OrganizationInfo>());
                }

                @Override
                public void onFailure(final ServiceResult failureResult) {
                    callback.onFailure(failureResult);
                }
            });

            String endpoint = "futureAppointments";
            String root = "AppointmentListResult";
            ServiceVersion version;

            // The AutoWaitList feature selects both a different endpoint and a different response
            // root. The two must change together, or the parse will not find its root element.
            if (Session.hasFeature2014(AuthenticateResponse.ChartFeatureFlags.AutoWaitList)) {
                endpoint = "Visits/FutureAppointments";
                root = "GetFutureAppointmentsResponse";
                version = ServiceVersion.MyChart_2014_Service;
            }
            else {
                version = ServiceVersion.MyChart_2012_Service;
            }

            task.setService(version);
            task.getObject(endpoint, null, AppointmentListResponse.class, root, Session.getLocalUserIndex());
        }
    }

    /**
     * Requests the future appointments page from the server without parsing the response
     *
     * @param localUserIndex local user index, pass a negative value to use the current local user index
     * @param callback       callback to be called with response
     */
    public static void getFutureAppointmentsPage(final int localUserIndex, final StringResponseCallback callback) {
        ServiceTask<String> task = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(final String result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(final ServiceResult result) {
                // Failures flagged as H2G-enabled are not passed on to the callback
                if (callback != null && !result.isH2gEnabled()) {
                    callback.onFailure(result);
                }
            }
        });

        ServiceVersion version = ServiceVersion.MyChart_2017_Service;
        // A negative index means "use the current session user". Zero is a valid explicit index.
        int index = localUserIndex >= 0 ? localUserIndex : Session.getLocalUserIndex();

        task.setService(version);
        // This request runs only in the background. It asks for the raw response with external
        // orgs turned off and telehealth excluded.
        task.setBackgroundOnly(true);
        try {
            task.post("Visits/FutureAppointments", buildFutureAppointmentsRequest(false, true, true), index);
        }
        catch (IOException ex) {
            if (callback != null) {
                callback.onFailure(new ServiceResult(ex));
            }
        }
    }

    public static boolean isFutureAppointmentsEnabled() {
        return Session.hasCurrentFlag("AUTOWAITLIST") || Session.hasCurrentFlag("APPTREVIEW");
    }

    public static boolean isRecentVisitsEnabled() {
        return Session.hasCurrentFlag("RECENTAPPTS") 
            || Session.hasCurrentFlag("RECENTVISITS") 
            || Session.hasCurrentFlag("ADMISSIONS");
    }

    /**
     * Gets the details for a given appointment
     *
     * @param csn      The CSN for the appointment
     * @param isEncrypted An indicator specifying whether the CSN is an encrypted form that should be decrypted by the server
     * @param orgInfo The organization the appointment is hosted by
     * @param callback The callback for the Appointment result
     */
    public static void getAppointmentDetails(String csn, boolean isEncrypted, final OrganizationInfo orgInfo, final AppointmentCallback callback) {
        // Passing -1 makes the call use the current local user index.
        getAppointmentDetailsWithTimeout(csn, isEncrypted, -1, orgInfo, callback);
    }

    /**
     * Gets the details for a given appointment
     *
     * @param csn      The CSN for the appointment
     * @param isEncrypted An indicator specifying whether the CSN is an encrypted form that should be decrypted by the server
     * @param localUserIndex The local user index to make the request with, pass a negative value to use the current local user index
     * @param orgInfo The organization the appointment is hosted by
     * @param callback The callback for the Appointment result
     */
    public static void getAppointmentDetailsWithTimeout(String csn, boolean isEncrypted, final int localUserIndex, final OrganizationInfo orgInfo, final AppointmentCallback callback) {
        ServiceTask<OrganizationGroup> task = new ServiceTask<>(new ServiceCallback<OrganizationGroup>() {
            @Override
            public void onSuccess(OrganizationGroup result) {
                Appointment appt = new Appointment();

                try {
                    appt.parseXml(XmlUtils.createParser(result.getName()), "Appointment");
                    callback.onSuccess(appt);
                }
                catch (XmlPullParserException | IOException ignore) {
                    // A parse failure is reported with a null ServiceResult.
                    callback.onFailure(null);
                }
            }

            @Override
            public void onFailure(final ServiceResult result) {
                callback.onFailure(result);
            }
        });

        // The 2017 endpoint is chosen if either of the 2017 features is present. Otherwise the
        // 2014 endpoint is used for the same path.
        if (Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.APPOINTMENT_FDI_LINKS) || Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED)) {
            task.setService(ServiceVersion.MyChart_2017_Service);
        }
        else { // only use 2014 endpoint if things not enabled at the 2017 endpoint
            task.setService(ServiceVersion.MyChart_2014_Service);
        }

        final int index = localUserIndex >= 0 ? localUserIndex : Session.getLocalUserIndex();
        try {
            task.setResultClass(OrganizationGroup.class);
            task.post("Visits/FutureAppointmentDetails", buildAppointmentDetailsRequest(csn, isEncrypted, orgInfo), index);
        }
        catch (IOException ex) {
            callback.onFailure(new ServiceResult(ex));
        }
    }

    /**
     * Gets the details for a given appointment
     *
     * @param dat The DAT for the appointment
     * @param csn The CSN for the appointment
     * @param orgInfo The organization the appointment is hosted by
     * @param callback The callback for the Appointment result
     */
    public static void getPastAppointmentDetails(String dat, String csn, OrganizationInfo orgInfo, String mobileOrgID,
                                                 final PastAppointmentCallback callback) {
        if (Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED)) {
            ServiceTask<OrganizationGroup> task = new ServiceTask<>(new ServiceCallback<OrganizationGroup>() {
                @Override
                public void onSuccess(final OrganizationGroup orgGroup) throws Throwable {
                    PastAppointment appt = new PastAppointment();
                    appt.parseXml(XmlUtils.createParser(orgGroup.getName()), "GetPastAppointmentDetailsResponse");

                    //Set the org ID from the given mobile org ID when one is available
                    if (!TextHelper.isNullOrEmpty(mobileOrgID) && appt.getOrgInfo() != null) {
                        appt.getOrgInfo().setOrganizationId(mobileOrgID);
                    }
                    callback.onSuccess(appt);
                }

                @Override
                public void onFailure(final ServiceResult result) {
                    callback.onFailure(result);
                }
            });

            task.setService(ServiceVersion.MyChart_2017_Service);
            try {
                task.setResultClass(OrganizationGroup.class);
                task.post("Visits/PastAppointmentDetails", buildPastAppointmentDetailsRequest(dat, csn, orgInfo, mobileOrgID), Session.getLocalUserIndex());
            }
            catch (IOException ex) {
                callback.onFailure(new ServiceResult(ex));
            }
        }
        else {
            ServiceTask<PastAppointment> task = new ServiceTask<>(new ServiceCallback<PastAppointment>() {
                @Override
                public void onSuccess(PastAppointment result) {
                    callback.onSuccess(result);
                }

                @Override
                public void onFailure(final ServiceResult result) {
                    callback.onFailure(result);
                }
            });

            // The non-H2G path ignores csn, orgInfo and mobileOrgID and looks up the encounter by
            // DAT alone.
            task.getObject("encounter", new String[] {dat}, PastAppointment.class, "Encounter");
        }
    }

    public static void getVisitGuide(final VisitGuideCallback callback) {
        ServiceTask<String> task = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(final String result) {
                GetVisitGuideResponse response = XmlUtils.parseObject(result, "GetPatientVisitGuideResponse", GetVisitGuideResponse.class);
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(final ServiceResult result) {
                callback.onFailure(result);
            }
        });

        task.setService(ServiceVersion.MyChart_2017_Service);
        task.get("visits/guide", Session.getLocalUserIndex());
    }

    /**
     * Gets the incremental load of past appointments
     *
     * @param trackers a list of incremental loading trackers
     * @param callback IncrementalAppointmentsCallback to be called
     */
    public static void getPastAppointments( List<IncrementalLoadingTracker> trackers, final IncrementalAppointmentsCallback callback) {
        ServiceTask<OrganizationGroup> task = new ServiceTask<>(new ServiceCallback<OrganizationGroup>() {
            @Override
            public void onSuccess(final OrganizationGroup orgGroup) {
                AppointmentListResponse apptListResult = new AppointmentListResponse();
                try {
                    apptListResult.parseXml(XmlUtils.createParser(orgGroup.getName()), "GetPastAppointmentsResponse");
                    callback.onSuccess(apptListResult.getAppointments(),
                            apptListResult.getNextAppointmentMap(),
                            orgGroup.getOrganizations(), orgGroup.isEnabled());
                }
                catch (Exception ex) {
                    callback.onFailure(new ServiceResult(ex));
                }
            }

            @Override
            public void onFailure(final ServiceResult result) {
                callback.onFailure(result);
            }
        });

        task.setService(ServiceVersion.MyChart_2017_Service);
        try {
            task.setShowLoading(false);
            task.setResultClass(OrganizationGroup.class);
            task.post("Visits/PastAppointments", buildPastAppointmentsRequest(trackers), Session.getLocalUserIndex());
        }
        catch (Exception ex) {
            callback.onFailure(new ServiceResult(ex));
        }
    }

    /**
     * Gets the contents of a paged response from the server
     *
     * @param dat A string representing the previous result's DAT used for paging
     * @param callback Callback to be called
     */
    public static void getMorePastAppointments( String dat, final AppointmentPageCallback callback ) {

        ServiceTask<DataContainer<Appointment>> task = new ServiceTask<>(new ServiceCallback<DataContainer<Appointment>>() {
            @Override
            public void onSuccess(final DataContainer<Appointment> dataContainer) {
                HashMap<String, String> extras = dataContainer.getExtras();
                callback.onSuccess(dataContainer.getObjects(),
                        extras != null ? extras.get("LoadMoreDAT") : null
                );
            }

            @Override
            public void onFailure(final ServiceResult result) {
                callback.onFailure(result);
            }
        });

        task.setShowLoading(false);
        task.getList("appointments", new String[] {"past", dat}, Appointment.class, "Appointment");
    }

    public static void respondToOffer(WaitListEntry entry, final boolean isAccepting, final OfferResponseCallback callback) {
        final Offer offer = entry.getBestOffer();

        // When there is no best offer, the method returns without invoking the callback at all.
        if (offer == null) {
            return;
        }

        ServiceTask<String> task = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(final String result) {
                RespondToOfferResponse response = XmlUtils.parseObject(result, "RespondToOfferResponse", RespondToOfferResponse.class);
                // A response that cannot be parsed comes back as null and is reported as a failure
                // with a null result.
                if (response == null) {
                    callback.onFailure(null);
                }
                else {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onFailure(final ServiceResult result) {
                callback.onFailure(result);
            }
        });

        task.setShowLoading(true);
        task.setService(ServiceVersion.MyChart_2014_Service);

        // The builder returns an empty string if it cannot write the XML. That case is reported as
        // a failure rather than being posted.
        String xmlToPost = buildOfferResponseRequest(isAccepting, offer);
        if (!TextHelper.isNullOrEmpty(xmlToPost)) {
            task.post("Visits/RespondToOffer", xmlToPost, Session.getLocalUserIndex());
        }
        else {
            callback.onFailure(null);
        }
    }

    /**
     * Update the waitlist
     * @param appt Appointment to have waitlist update occur
     * @param action WaitListAction to take, either ADD or REMOVE
     * @param callback Callback to be called
     */
    public static void updateWaitList(final Appointment appt, final WaitListAction action, final WaitListCallback callback) {
        ServiceTask<String> task = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(final String result) {
                AutoWaitListResponse parsedResponse = new AutoWaitListResponse();
                try {
                    parsedResponse.parseXml(XmlUtils.createParser(result), "AddAppointmentToWaitListResponse");
                }
                catch (XmlPullParserException | IOException ignore) {
                    // A response that cannot be parsed is reported once, as a failure.
                    switch (action) {
                        case ADD:
                            callback.onAddFailure(null);
                            break;
                        case REMOVE:
                            callback.onRemoveFailure(null);
                            break;
                    }
                    return;
                }

                boolean success = parsedResponse.getSuccess();
                switch (action) {
                    case ADD:
                        if (success) {
                            callback.onAdded();
                        }
                        else {
                            callback.onAddFailure(null);
                        }
                        break;
                    case REMOVE:
                        if (success) {
                            callback.onRemoved();
                        }
                        else {
                            callback.onRemoveFailure(null);
                        }
                        break;
                }
            }

            @Override
            public void onFailure(final ServiceResult result) {
                switch (action) {
                    case ADD:
                        callback.onAddFailure(result);
                        break;
                    case REMOVE:
                        callback.onRemoveFailure(result);
                        break;
                }
            }
        });

        task.setShowLoading(false);
        task.setService(ServiceVersion.MyChart_2014_Service);

        try {
            XmlWriter writer = new XmlWriter(ServiceVersion.MyChart_2014_Service);
            writer.startUtf8Document();

            writer.startElement("AddAppointmentToWaitListRequest");
            writer.writeElement("CSN", appt.getCsn());
            // The server receives ADD as 1 and REMOVE as 2, the numeric values defined in
            // WaitListAction.
            writer.writeElement("AddRemove", String.valueOf(action.getValue()));
            writer.writeElement("IsExternal", Boolean.toString(appt.isExternalOrg()));
            writer.writeElement("OrgID", appt.getOrgInfo().getOrganizationId());
            writer.endElement("AddAppointmentToWaitListRequest");

            writer.endDocument();

            task.post("Visits/AddAppointmentToWaitList", writer.toString(), Session.getLocalUserIndex());
        }
        catch (Exception ex) {
            switch (action) {
                case ADD:
                    callback.onAddFailure(new ServiceResult(ex));
                    break;
                case REMOVE:
                    callback.onRemoveFailure(new ServiceResult(ex));
                    break;
            }
        }
    }

    /**
     * Confirms an appointment with the provider(s)
     * @param appt Appointment to have confirmation
     * @param callback Callback to be called
     */
    public static void confirmAppointment(final Appointment appt, final ConfirmationCallback callback) {
        // Panel confirmation posts by CSN. Without panel support, the older GET confirms using the
        // appointment date string, and nothing is sent if that string is empty.
        if (Session.hasFeature2019(AuthenticateResponse.HomeFeatureFlags.PANEL_APPOINTMENTS)) {
            confirmAppointmentInPanel(appt, callback);

        } else if (!StringUtils.isNullOrEmpty(appt.getAppointmentDate())) {
            confirmAppointmentByCsn(appt.getAppointmentDate(), callback);
        }
    }

    private static void confirmAppointmentInPanel(final Appointment appt, final ConfirmationCallback callback) {
        // Without a CSN, nothing is sent and the callback is never invoked.
        if (StringUtils.isNullOrEmpty(appt.getCsn())) {
            return;
        }

        ServiceTask<String> task = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String returnString) {
                ConfirmAppointmentResponse response = XmlUtils.parseObject(returnString, "ConfirmAppointmentResponse", ConfirmAppointmentResponse.class);
                if (response != null && response.getSuccess()) {
                    callback.onConfirmed();
                } else {
                    callback.onFailure(null);
                }
            }

            @Override
            public void onFailure(final ServiceResult result) {
                callback.onFailure(result);
            }
        });
        task.setService(ServiceVersion.MyChart_2019_Service);
        try {
            String xmlToPost = buildConfirmAppointmentRequest(appt);
            // An empty body is silently skipped, and again no callback fires.
            if (!TextHelper.isNullOrEmpty(xmlToPost)) {
                task.post("confirmAppointment", xmlToPost, Session.getLocalUserIndex());
            }
        }
        catch (IOException ignored) {
            callback.onFailure(null);
        }
    }

    private static void confirmAppointmentByCsn(String csn, final ConfirmationCallback callback) {
        ServiceTask<String> task = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(final String result) {
                // Any successful response counts as confirmed. The body is not inspected.
                callback.onConfirmed();
            }

            @Override
            public void onFailure(final ServiceResult result) {
                callback.onFailure(result);
            }
        });

        task.get("confirmAppointment", new String[] {csn});
    }

    /**
     * Helper method to build a String representing an XML document containing the request of a user response to a
     * waitlist offer
     * @param isAccepting True if the user is accepting the offer, fale if declining
     * @param offer The Offer object being either accepted or declined
     * @return String representing the XML body of a POST request
     */
    private static String buildOfferResponseRequest(boolean isAccepting, Offer offer) {
        XmlWriter writer;
        try {
            writer = new XmlWriter(ServiceVersion.MyChart_2014_Service);
            writer.startUtf8Document();

            writer.startElement("RespondToOfferRequest");
            writer.writeElement("IsAccept", Boolean.toString(isAccepting));

            writer.startElement("Offer");
            writer.writeElement("ID", offer.getOfferId());
            writer.writeElement("WaitListCSN", offer.getWaitListEntry().getCsn());
            writer.endElement("Offer");

            // The offer being answered is also listed under ViewedOffers, so the server marks it
            // as viewed within the same request.
            writer.startElement("ViewedOffers");
            writer.startElement("OfferKey");
            writer.writeElement("ID", offer.getOfferId());
            writer.writeElement("WaitListCSN", offer.getWaitListEntry().getCsn());
            writer.endElement("OfferKey");
            writer.endElement("ViewedOffers");

            writer.endElement("RespondToOfferRequest");

            writer.endDocument();
        }
        catch (Exception ignore) {
            return "";
        }
        return writer.toString();
    }

    /**
     * Gets the default end date of the range for which to retrieve appointments: 7 days from now,
     * set to the last hour and minute of that day.
     * @return The default end date.
     */
    public static Date getDefaultRangeEnd() {
        Calendar endDate = Calendar.getInstance();
        int nDays = 7;
        endDate.add(Calendar.DATE, nDays);
        // The time is set to the last hour and minute of the day. Seconds and milliseconds keep
        // the current clock values. For example, if it is now the 3rd at 10:15:42, the result is
        // the 10th at 23:59:42.
        endDate.set(Calendar.HOUR_OF_DAY, endDate.getActualMaximum(Calendar.HOUR_OF_DAY));
        endDate.set(Calendar.MINUTE, endDate.getActualMaximum(Calendar.MINUTE));
        return endDate.getTime();
    }

    /**
     * Helper method to build a String representing an XML document containing the request for data to file the
     * GetFutureAppointments service
     * @return An XML representation of a request used to call the GetFutureAppointments service
     */
    private static String buildFutureAppointmentsRequest(Boolean isExternal, Boolean excludeTelehealth, Boolean isHelloPatient) throws IOException {
        XmlWriter writer = new XmlWriter(ServiceVersion.MyChart_2017_Service);
        writer.startUtf8Document();

        writer.startElement("GetFutureAppointmentsRequest");
        writer.writeElement("showExternal", isExternal.toString());
        // Category 9 is added only when telehealth is not excluded.
        writer.writeElement("visitCategoryList", excludeTelehealth ? "1,2,7,8" : "1,2,7,8,9");
        writer.writeElement("groupPanels", "1");
        writer.writeElement("isHelloPatient", isHelloPatient.toString());
        writer.endElement("GetFutureAppointmentsRequest");

        writer.endDocument();
        return writer.toString();
    }

    private static String buildConfirmAppointmentRequest(final Appointment appt) throws IOException {
        XmlWriter writer = new XmlWriter(ServiceVersion.MyChart_2019_Service);
        writer.startUtf8Document();

        writer.startElement("ConfirmAppointmentRequest");
        if (!StringUtils.isNullOrEmpty(appt.getCsn())) {
            writer.writeElement("Csn", appt.getCsn());
        }
        writer.writeElement("ShouldConfirmRelatedAppointments", Boolean.toString(appt.hasComponentAppointments()));
        writer.writeElement("IsExternal", Boolean.toString(appt.isExternalOrg()));
        writer.writeElement("OrgID", appt.getOrgInfo().getOrganizationId());
        if (!StringUtils.isNullOrEmpty(appt.getAppointmentDate())) {
            writer.writeElement("Dat", appt.getAppointmentDate());
        }
        writer.endElement("ConfirmAppointmentRequest");
        writer.endDocument();
        return writer.toString();
    }

    /**
     * Helper method to build a String representing an XML document containing the request for data to file the
     * GetFutureAppinotmentDetails service
     * @param csn CSN of the appointment being found
     * @param orgInfo OrganizationInfo representing the organization offering the appointment for hello patient
     * @return An XML representation of a request used to call the GetFutureAppointmentDetails service
     */
    private static String buildAppointmentDetailsRequest(String csn, boolean isCsnEncrypted,final OrganizationInfo orgInfo) throws IOException {
        OrganizationInfo orgInfoCopy;
        // A null orgInfo is replaced with a blank OrganizationInfo, so the request is still
        // written with the default IsExternal and OrgID values.
        if (orgInfo == null) {
            orgInfoCopy = new OrganizationInfo();
        }
        else {
            orgInfoCopy = orgInfo;
        }

        XmlWriter writer = new XmlWriter(ServiceVersion.MyChart_2014_Service);
        writer.startUtf8Document();

        writer.startElement("GetFutureAppointmentDetailsRequest");
        // A null CSN is sent as an empty element instead of being left out.
        writer.writeElement("CSN", csn == null ? "" : csn);
        writer.writeElement("IsCSNEncrypted", Boolean.toString(isCsnEncrypted));
        writer.writeElement("IsExternal", Boolean.toString(orgInfoCopy.isExternal()));
        writer.writeElement("OrgID", orgInfoCopy.getOrganizationId());
        writer.writeElement("GroupPanels", "1");
        writer.endElement("GetFutureAppointmentDetailsRequest");

        writer.endDocument();
        return writer.toString();
    }

    /**
     * Helper method to build a String representing an XML document containing the request for data to file the
     * GetPastAppointments service
     * @param trackers a List of IncrementalLoadingTracker objects
     */
    private static String buildPastAppointmentsRequest(List<IncrementalLoadingTracker> trackers) throws IOException {
        XmlWriter writer = new XmlWriter(ServiceVersion.MyChart_2017_Service);
        writer.startUtf8Document();

        writer.startElement("GetPastAppointmentsRequest");

        writer.writeElement("showExternal", Boolean.toString(true));
        writer.writeElement("hideAdmissions", Boolean.toString(!Session.hasFeature2019(AuthenticateResponse.HomeFeatureFlags.PAST_ADMISSIONS)));

        writer.startElement("nextAppointmentMap");
        // A null tracker list sends an empty nextAppointmentMap, which asks for the first page
        // from every org.
        if (trackers != null) {
            for (IncrementalLoadingTracker tracker : trackers) {
                writer.startElement("IncrementalLoadingTracker");
                writer.startElement("Organization");
                writer.writeElement("OrganizationID", tracker.getOrganization().getOrganizationId());
                writer.writeElement("OrganizationName", tracker.getOrganization().getOrganizationName());
                writer.writeElement("IsExternal", Boolean.toString(tracker.getOrganization().isExternal()));
                writer.endElement("Organization");
                writer.writeElement("NextItemID", tracker.getNextItemId());
                writer.writeElement("Done", Boolean.toString(tracker.isDone()));
                writer.writeElement("SecondaryNextItemID", tracker.getSecondaryNextItemId());
                writer.writeElement("SecondaryDone", Boolean.toString(tracker.isSecondaryDone()));
                writer.endElement("IncrementalLoadingTracker");
            }
        }
        writer.endElement("nextAppointmentMap");

        writer.writeElement("loadCachedH2GData", Boolean.toString(true));
        writer.endElement("GetPastAppointmentsRequest");

        writer.endDocument();
        return writer.toString();
    }

    /**
     * Helper method to build a String representing an XML document containing the request for data to file the
     * GetPastAppointmentDetails service
     * @param dat The DAT of the appointment to find details for
     * @return An XML representation of a request used to call the GetPastAppointmentDetails service
     */
    private static String buildPastAppointmentDetailsRequest(String dat, String csn, OrganizationInfo orgInfo, String mobileOrgID) throws IOException {
        XmlWriter writer = new XmlWriter(ServiceVersion.MyChart_2017_Service);
        writer.startUtf8Document();

        writer.startElement("GetPastAppointmentDetailsRequest");
        writer.writeElement("DAT", dat);
        // Org details are chosen in this order: orgInfo first, then mobileOrgID as an external
        // org, then a non-external org with a null OrgID.
        if (orgInfo != null) {
            writer.writeElement("IsExternal", Boolean.toString(orgInfo.isExternal()));
            writer.writeElement("OrgID", orgInfo.getOrganizationId());
        }
        // Otherwise, send the mobile org ID as an external org
        else if (!StringUtils.isNullOrEmpty(mobileOrgID)) {
            writer.writeElement("IsExternal", Boolean.toString(true));
            writer.writeElement("OrgID", mobileOrgID);
        }
        // Otherwise, no external org
        else {
            writer.writeElement("IsExternal", Boolean.toString(false));
            writer.writeElement("OrgID", null);
        }

        writer.writeElement("CSN", csn);
        writer.endElement("GetPastAppointmentDetailsRequest");

        writer.endDocument();
        return writer.toString();
    }

    /**
     * Tells the server that we've viewed a collection of offers. No callback is taken.
     *
     * @param entries The wait list entries containing the offers to mark as viewed on the server.
     */
    public static void markWaitListOffersAsViewed(List<WaitListEntry> entries) {
        List<Offer> offers = new ArrayList<>();
        // Entries without a best offer are skipped. If no entries have one, an empty Offers list
        // is still posted.
        for (WaitListEntry entry : entries) {
            Offer bestOffer = entry.getBestOffer();
            if (bestOffer == null) {
                continue;
            }

            offers.add(bestOffer);
        }

        markOffersAsViewed(offers);
    }

    /**
     * Tells the server that we've viewed a collection of offers. No callback is taken.
     *
     * @param offers The offers to mark as viewed on the server.
     */
    public static void markOffersAsViewed(List<Offer> offers) {
        ServiceTask<String> task = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onFailure(ServiceResult error) {
                // Empty failure case.
            }

            @Override
            public void onSuccess(final String response) {
                // Empty success case.
            }
        });

        task.setShowLoading(false);
        task.setService(ServiceVersion.MyChart_2014_Service);

        String xmlToPost = buildMarkViewedRequest(offers);
        // Builder failures produce an empty string, and nothing is sent in that case. This call is
        // fire-and-forget and takes no callback.
        if (!TextHelper.isNullOrEmpty(xmlToPost)) {
            task.post("Visits/MarkOffersAsViewed", xmlToPost, Session.getLocalUserIndex());
        }
    }

    /**
     * Helper method to build a String representing an XML document containing the payload for the
     * MarkWaitListOffersAsViewed service call.
     *
     * @param offers The offers to include in the request.
     *
     * @return An XML representation of a request used to call the MarkWaitListOffersAsViewed service
     */
    private static String buildMarkViewedRequest(List<Offer> offers) {
        XmlWriter writer;
        try {
            writer = new XmlWriter(ServiceVersion.MyChart_2014_Service);
            writer.startUtf8Document();

            writer.startElement("MarkOffersAsViewedRequest");
            writer.startElement("Offers");
            for (Offer offer : offers) {
                writer.startElement("OfferKey");
                writer.writeElement("ID", offer.getOfferId());
                writer.writeElement("WaitListCSN", offer.getWaitListEntry().getCsn());
                writer.endElement("OfferKey");
            }
            writer.endElement("Offers");
            writer.endElement("MarkOffersAsViewedRequest");

            writer.endDocument();
        }
        catch (Exception ignore) {
            return "";
        }
        return writer.toString();
    }

    /**
     * Available methods for handling a wait list request. Maps to a given int value.
     */
    public enum WaitListAction {
        ADD(1),
        REMOVE(2);

        private final int _value;

        WaitListAction(int val) {
            _value = val;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Available methods for handling cancel/reschedule an upcoming appointment
     */
    public enum ModifyAction {
        RESCHEDULE,
        CANCEL,
        NONE
    }

    /**
     * Contact methods we have available for appointments
     */
    public enum ContactMethod {
        //uses MyChart API to directly cancel the appointment
        DIRECT,

        //sends a request to cancel the appointment to the provider
        REQUEST,

        //call phone number of appointment location
        CALL,

        //can't currently act on this appointment
        NONE
    }

    /**
     * Options we have to cancel the appointment.
     */
    public enum CancelOption {
        CANCEL,
        RESCHEDULE,
        CANCEL_RESCHEDULE,
        NONE

    }

    /**
     * Callback to be called when asynchronously fetching future appointments
     */
    public interface FutureAppointmentsCallback {
        void onSuccess(AppointmentListResponse res, List<OrganizationInfo> tappOrgs);

        void onFailure(ServiceResult result);
    }

    /**
     * Callback to be called when fetching the details of an appointment
     */
    public interface AppointmentCallback {
        void onSuccess(Appointment appointment);

        void onFailure(ServiceResult result);
    }

    /**
     * Callback to be called for methods dealing directly on response strings
     */
    public interface StringResponseCallback {
        void onSuccess(String response);
        void onFailure(ServiceResult result);
    }

    /**
     * Callback for concurrent loading of past appointments from server when members of the OrganizationGroup
     * may have differing sets of partial past appointment lists.
     */
    public interface IncrementalAppointmentsCallback {
        public void onSuccess(List<Appointment> appointments,
                              List<IncrementalLoadingTracker> trackers,
                              List<OrganizationInfo> organizations,
                              boolean isValueH2GEnabled);
        public void onFailure(ServiceResult result);
    }

    public interface AppointmentPageCallback {
        public void onSuccess(List<Appointment> appointments, String loadMoreDat);
        public void onFailure(ServiceResult result);
    }

    public interface WaitListCallback {
        void onAdded();

        void onAddFailure(ServiceResult result);

        void onRemoved();

        void onRemoveFailure(ServiceResult result);
    }

    public interface OfferResponseCallback {
        void onSuccess(RespondToOfferResponse response);

        void onFailure(ServiceResult result);
    }

    public interface PastAppointmentCallback {
        void onSuccess(PastAppointment appointment);

        void onFailure(ServiceResult result);
    }

    public interface VisitGuideCallback {
        void onSuccess(GetVisitGuideResponse response);

        void onFailure(ServiceResult result);
    }

    public interface ConfirmationCallback {
        void onConfirmed();

        void onFailure(ServiceResult result);
    }
}
