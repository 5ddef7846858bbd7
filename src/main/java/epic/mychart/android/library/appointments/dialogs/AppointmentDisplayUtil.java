package epic.mychart.android.library.appointments.dialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Pair;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Models.ECheckInStep;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.RespondingMyChartUser;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.LinkItem;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.telemedicine.VideoVendor;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.UiCompat;
import epic.mychart.android.library.utilities.ViewUtil;
import epic.mychart.android.library.webapp.WebLoginHelper;

import java.util.Date;
import java.util.TimeZone;

/**
 * Utility for determining appointment display details
 */
public final class AppointmentDisplayUtil {
    /**
     * Returns the display string from branding for "e-check-in", formatted according to the appointment type
     */
    public static String getCheckInTitle(Context context, Appointment appointment) {
        if (appointment.isEVisit()) {
            return BrandingStrings.getString(context, BrandingStrings.BrandingStringType.EVisitTitle);
        }
        if (appointment.isAdmission()) {
            return BrandingStrings.getString(context, BrandingStrings.BrandingStringType.ECheckInForInpatient);
        }
        return BrandingStrings.getString(context, BrandingStrings.BrandingStringType.ECheckIn);
    }

    /**
     * Returns the display string for "check-in complete", formatted according to the appointment type
     */
    public static String getCheckInCompleteTitle(Context context, Appointment appointment) {
        if (appointment.isEVisit()) {
            return getEVisitSectionTitle(context, appointment);
        }

        return BrandingStrings.getString(context, BrandingStrings.BrandingStringType.ECheckInComplete);
    }

    /**
     * Returns the detailed messaging to show for "check-in complete", formatted according to the appointment type
     */
    public static String getCheckInCompleteDetails(Context context, Appointment appointment) {
        String checkInDetails;

        checkInDetails = BrandingStrings.getString(context, BrandingStrings.BrandingStringType.ECheckInCompleteDetails);
        // The branding text is replaced by the default message when it is missing, and always for
        // external org appointments, even when branding text is present.
        if (StringUtils.isNullOrEmpty(checkInDetails) || appointment.isExternalOrg()) {
            // Use the default string if no branding string is present, or for external org appointments

             checkInDetails = context.getString(R.string.wp_future_appointment_echeckin_complete_details_message, getCheckInTitle(context, appointment));
        }

        return checkInDetails;
    }

    /**
     * Returns the section title for an e-visit, based on its response and review state
     */
    public static String getEVisitSectionTitle(Context context, Appointment appointment) {
        // The checks run from most to least specific: an unread response wins over a read one,
        // which wins over a responsible provider, which wins over a plain submission.
        if (appointment.getEVisitDetails().hasUnreadResponse()) {
            return context.getString(R.string.wp_appointment_new_evisit_message_section_title);
        }

        if (appointment.getEVisitDetails().hasAnyResponse()) {
            return context.getString(R.string.wp_appointment_evisit_has_read_response);
        }

        if (appointment.getEVisitDetails().hasResponsibleProvider()) {
            return context.getString(R.string.wp_appointment_evisit_under_review_section_title);
        }

        return context.getString(R.string.wp_appointment_evisit_submitted_section_title);
    }

    //region Appointment Attributes

    /**
     * Appointments with component appointments can be checked in if any child can be checked in
     */
    public static boolean canCheckIn(Appointment appointment) {
        if (appointment.hasComponentAppointments()) {
            return anyChildCanCheckIn(appointment);
        }

        return isCheckInEnabled(appointment);
    }

    /**
     * Returns true if e-check-in is enabled for the given appointment and its status allows check-in
     */
    public static boolean isCheckInEnabled(Appointment appointment) {
        // External org appointments need this feature flag, but they skip the ECHECKIN flag
        // check below.
        if (appointment.isExternalOrg() && !Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.MO_HAPPYTOGETHER)) {
            return false;
        }

        // Requires mobile-optimized web support
        if (!WebLoginHelper.isMobileOptimizedWebEnabled()) {
            return false;
        }

        // Need the basic flag unless this is an external org appointment
        if (!appointment.isExternalOrg() && !Session.hasCurrentFlag("ECHECKIN")) {
            return false;
        }

        Appointment.ECheckInStatus status = appointment.getECheckInStatus();
        // Only these three statuses allow check-in; every other status returns false.
        switch (status) {
            case Completed:
            case NotStarted:
            case InProgress:
                return true;
            default:
                return false;
        }
    }

    public static boolean hasValidCheckInSteps(Appointment appointment) {
        // A null or empty step list counts as invalid.
        if (appointment.getECheckInSteps() == null || appointment.getECheckInSteps().isEmpty()) {
            return false;
        }
        for(ECheckInStep step : appointment.getECheckInSteps()) {
            // A single step with this id makes the whole list invalid. The comparison ignores
            // case, and a step with a null id would throw here.
            if(step.getStepId().equalsIgnoreCase("7")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if any of the children can be checked in
     */
    public static boolean anyChildCanCheckIn(Appointment appointment) {
        // Each child is checked with isCheckInEnabled, not canCheckIn, so only one level of
        // component appointments is looked at.
        for (Appointment childAppt : appointment.getComponentAppointments()) {
            if (isCheckInEnabled(childAppt)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if any of the children have an incomplete check in
     */
    public static boolean anyChildCheckInPending(Appointment appointment) {
        for (Appointment childAppt : appointment.getComponentAppointments()) {
            // A child is pending only when check-in is enabled for it and its status is anything
            // other than Completed.
            if (isCheckInEnabled(childAppt) && childAppt.getECheckInStatus() != Appointment.ECheckInStatus.Completed) {
                return true;
            }
        }

        return false;
    }

    public static boolean canStartVideoVisit(Appointment appointment) {
        if (!isVideoAvailable(appointment)) {
            return false;
        }

        // Check timing
        return appointment.canJoinVideoVisit();
    }

    public static boolean isVideoAvailable(Appointment appointment) {
        if (!appointment.isTelemedicine()) {
            return false;
        }

        // If this is from a cancel org and they don't have the telehealth flag, no video
        if (appointment.isExternalOrg() && !TelemedicineUtil.isTelehealthEnabled()) {
            return false;
        }

        // Appointments with an FDI ID always show video, regardless of vendor
        if (appointment.getFdiId() > 0) {
            return true;
        }

        if (!MyChartManager.isVideoSupported()) {
            return false;
        }

        return VideoVendor.isSupported(appointment.getVendorId());
    }

    // If appointment has a check-in note, we'll instead show checked in detail string in that section
    public static boolean isCheckInRelevant(Appointment appointment) {
        // Admissions, video visits and e-visits don't show the note
        if (appointment.isAdmission() || appointment.isTelemedicine() || appointment.isEVisit()) {
            return false;
        }

        // ED visits don't show the note
        if (appointment.isUpcomingED()) {
            return false;
        }

        // For appointments with components, one completed child check-in is enough to make the
        // note relevant.
        if (appointment.hasComponentAppointments()) {
            for (Appointment child : appointment.getComponentAppointments()) {
                if (hasCompletedCheckIn(child)) {
                    return true;
                }
            }
            return false;
        }

        return hasCompletedCheckIn(appointment);
    }

    public static boolean hasCompletedCheckIn(Appointment appt) {
        // Admissions, video visits and e-visits don't show the note
        if (appt.isAdmission() || appt.isTelemedicine() || appt.isEVisit()) {
            return false;
        }

        // ED visits don't show the checked-in note
        if (appt.isUpcomingED()) {
            return false;
        }

        if (appt.getECheckInStatus() != Appointment.ECheckInStatus.Completed) {
            return false;
        }

        // A completed check-in counts only when it also has a barcode key.
        return !StringUtils.isNullOrEmpty(appt.getBarcodeKey());
    }

    /**
     * Builds an expected time string for the given appointment, based on the information available in the appointment. If there is no available
     * time information and the appointment is not an admission, this will return an empty string.
     *
     * @return An expected time line to display, or an empty string if it cannot be determined.
     */
    public static String getExpectedTimeText(Context context, Appointment appointment) {
        CharSequence apptTime;

        apptTime = getAppointmentTimeText(context, appointment);
        // An empty time string ends processing early for everything except admissions; admissions
        // go on because their text can come from the surgery time of day.
        if (TextHelper.isNullOrEmpty(apptTime)) {
            if (!appointment.isAdmission()) {
                return "";
            }
        }

        // These kinds already carry descriptive text ("on demand", "TBD", and so on), so that text
        // is returned as is, with no expected-time wrapper.
        if (appointment.isSurgery() || appointment.isTimeTbd() || appointment.isOnDemand() || appointment.isEVisit()) {
            return apptTime.toString();
        }

        String expectedTime;
        if (appointment.isAdmission()) {
            if (appointment.hasSurgeryTimeOfDay()) {
                // We'll show a generic expected time.
                expectedTime = appointment.getSurgeryTimeOfDay().toUpperCase();

                //Determine if we need to show a fuzzy time
                String fuzzyTime = "";
                // The fuzzy wording depends on the device's 12- or 24-hour setting; a value with
                // neither AM nor PM leaves fuzzyTime empty, although a zone name can still be
                // added to it.
                if (DateFormat.is24HourFormat(context)) {
                    if (expectedTime.contains("AM")) {
                        fuzzyTime = context.getString(R.string.wp_futureappointment_expected_time_fuzzy_24Hour_AM);
                    } else if (expectedTime.contains("PM")) {
                        fuzzyTime = context.getString(R.string.wp_futureappointment_expected_time_fuzzy_24Hour_PM);
                    }
                } else {
                    if (expectedTime.contains("AM")) {
                        fuzzyTime = context.getString(R.string.wp_futureappointment_expected_time_fuzzy_12Hour_AM);
                    } else if (expectedTime.contains("PM")) {
                        fuzzyTime = context.getString(R.string.wp_futureappointment_expected_time_fuzzy_12Hour_PM);
                    }
                }

                //Add time zone if necessary
                TimeZone timeZone = appointment.getEffectiveTimeZone();
                // The zone name is added only when the effective zone differs from the device
                // default.
                if (!TimeZone.getDefault().equals(timeZone)) {
                    String timeZoneName = AppointmentService.getTimeZoneName(timeZone, appointment.getDateTime());

                    if (!TextHelper.isNullOrEmpty(timeZoneName)) {
                        fuzzyTime = context.getString(R.string.wp_futureappointmenttime_timetimezone, fuzzyTime, timeZoneName);
                    }
                }

                return fuzzyTime;
            } else {
                expectedTime = apptTime.toString();
                return context.getString(R.string.wp_futureappointment_expected_time, expectedTime);
            }
        }

        // ED visits
        if (appointment.isUpcomingED()) {
            return context.getString(R.string.wp_ed_visit_expected_time);
        }

        // When check-in is available, no start-time line is returned at all.
        if (appointment.isCheckInAvailable()) {
            return "";
        }
        else {
            return context.getString(R.string.wp_futureappointmenttime_start_time, apptTime);
        }
    }

    public static String getJoinOrArrivalText(Context context, Appointment appointment) {
        // No arrival time for on-demand visits, admissions and other visits without a fixed time
        boolean isTime = shouldShowArrivalTime(appointment);

        if (!isTime) {
            return null;
        }

        // Format times with the appointment's time zone, just like the normal appointment time
        Date date = appointment.getArrivalDateTime();
        TimeZone timeZone = appointment.getEffectiveTimeZone();
        // The arrival time is formatted in the effective zone, the same zone
        // getAppointmentTimeParts uses, so the two times agree.
        String timeString = DateUtil.formatWithStyle(context, date, android.text.format.DateFormat.is24HourFormat(context) ? DateUtil.DateStyle.TIME_24 : DateUtil.DateStyle.TIME, timeZone);

        // Add time zone if necessary
        if (!TimeZone.getDefault().equals(timeZone)) {
            String timeZoneName = AppointmentService.getTimeZoneName(timeZone, date);

            if (!TextHelper.isNullOrEmpty(timeZoneName)) {
                timeString = context.getString(R.string.wp_futureappointmenttime_timetimezone, timeString, timeZoneName);
            }
        }

        // Telemedicine visits use "join" wording and all others use "arrival" wording around the
        // same time string.
        return context.getString(appointment.isTelemedicine() ? R.string.wp_futureappointment_jointime : R.string.wp_futureappointment_arrivaltime, timeString);
    }

    /**
     * Formats the time data for the given appointment properly so it includes the time zone (but not the identifier, just the abbreviation) if the
     * appointment has a specific time zone
     */
    public static CharSequence getAppointmentTimeText(Context context, Appointment appointment) {
        Pair<String, String> timeParts = getAppointmentTimeParts(context, appointment);

        // The pair's second part is empty when no zone suffix is needed, so only the time is
        // shown; otherwise the time is wrapped with the zone name, e.g. "9:30 AM" and "CST" are
        // combined through the time-and-zone resource.
        return timeParts.second.length() == 0 ?
                // No time zone specified (no need to add it)
                timeParts.first :
                // Add time zone
                context.getString(R.string.wp_futureappointmenttime_timetimezone, timeParts.first, timeParts.second);
    }

    /**
     * Formats the time data parts for the given appointment properly so it includes the time zone (but not the identifier, just the abbreviation) if the
     * appointment has a specific time zone.  The first item in the pair will be the time, and the second item will be the time zone (or empty string)
     */
    public static Pair<String, String> getAppointmentTimeParts(Context context, Appointment appointment) {
        // Both parts start empty, so an appointment kind that sets no text (such as a surgery with
        // no "am" or "pm" time of day) yields an empty pair rather than null.
        String timeString = "";
        String timeZoneName = "";

        if (appointment.isOnDemand()) {
            timeString = context.getString(R.string.wp_futureappointment_time_ondemand);
        } else if (appointment.isEVisit()) {
            timeString = context.getString(R.string.wp_futureappointment_time_evisit, BrandingStrings.getString(context, BrandingStrings.BrandingStringType.EVisitTitle));
        } else if (appointment.isTimeTbd()) {
            timeString = context.getString(R.string.wp_futureappointment_time_tbd);
        } else if (appointment.isSurgery()) {
            String timeOfDay = appointment.getSurgeryTimeOfDay();
            if (!TextHelper.isNullOrEmpty(timeOfDay)) {
                // The match is case-sensitive on lowercase "am" and "pm"; a time of day that
                // contains neither leaves the time string empty.
                if (timeOfDay.contains("am")) {
                    timeString = context.getString(R.string.wp_futureappointment_amappointment);
                } else if (timeOfDay.contains("pm")) {
                    timeString = context.getString(R.string.wp_futureappointment_pmappointment);
                }
            }
        } else {
            Date date = appointment.getDateTime();
            TimeZone timeZone = appointment.getTimeZone();
            DateUtil.DateStyle style = android.text.format.DateFormat.is24HourFormat(context) ? DateUtil.DateStyle.TIME_24 : DateUtil.DateStyle.TIME;

            // Format with time zone if necessary
            if (timeZone != null) {
                // Formatting uses the effective zone, while the comparison below uses the raw zone
                // from getTimeZone.
                TimeZone effectiveTimeZone = appointment.getEffectiveTimeZone();
                timeString = DateUtil.formatWithStyle(context, date, style, effectiveTimeZone);

                if (!TimeZone.getDefault().equals(timeZone)) {
                    timeZoneName = AppointmentService.getTimeZoneName(effectiveTimeZone, date);
                }
            }
            // No time zone specified.  No need to accommodate it
            else {
                // Without an appointment zone the time is formatted in the device's own zone, and
                // no zone name is added.
                timeString = DateUtil.formatStyled(context, date, style);
            }
        }

        return new Pair<>(timeString, timeZoneName);
    }

    public static boolean shouldShowArrivalTime(Appointment appointment) {
        // Any of these cases means there is no fixed arrival time to show; a null appointment or a
        // null arrival time also returns false, so callers of getJoinOrArrivalText get null rather
        // than an exception.
        if (appointment == null || appointment.getArrivalDateTime() == null || appointment.isSurgery() || appointment.isTimeTbd() || appointment.isOnDemand() || appointment.isEVisit() || appointment.isAdmission() || appointment.getAppointmentType() == Appointment.AppointmentType.UpcomingED) {
            return false;
        }

        Date apptTime = appointment.getDateTime();
        Date arrivalTime = appointment.getArrivalDateTime();
        boolean checkInAvailable = appointment.isCheckInAvailable();
        // The arrival line is shown only when check-in is available or the arrival differs from
        // the start time; e.g. an arrival of 9:45 for a 10:00 visit is shown, but 10:00 for 10:00
        // is not.
        return checkInAvailable || !arrivalTime.equals(apptTime);
    }

    public static boolean isStandardVisit(Appointment appointment) {
        return appointment != null
                && !appointment.isOnDemand()
                && !appointment.hasComponentAppointments()
                && !(appointment.getAppointmentType() == Appointment.AppointmentType.UpcomingED)
                && !appointment.isEVisit();
    }

    public static boolean hasScheduledTime(Appointment appointment) {
        return appointment != null && !appointment.isOnDemand() && !appointment.isEVisit() && (appointment.getDateTime() != null);
    }

    public static boolean isNotOnDemandOrEVisit(Appointment appointment) {
        // This uses the non-short-circuit &, so isEVisit is still called when the appointment is
        // on demand; the result is the same as with &&.
        return appointment != null && !appointment.isOnDemand() & !appointment.isEVisit();
    }

    public static boolean hasAppointmentNote(Appointment appointment) {
        return appointment != null && !appointment.isTelemedicine() && !appointment.isEVisit() && !StringUtils.isNullOrEmpty(appointment.getEarlyArrivalReason());
    }

    public static boolean isScheduledInPerson(Appointment appointment) {
        return appointment != null
                && !appointment.isVirtual()
                && !appointment.isTelemedicine()
                && !appointment.isEVisit();
    }
    //endregion

    //region Dialog Creation

    public static class CopayAlert {
        public String title;
        public String message;
        public String payNowAction;
        public String cancelAction;
    }

    /**
     * Get the formatted text describing the expiration of an offer, and what kind of offer it is
     * @param context The context
     * @param expiry The expiration date of the offer
     * @param linked {@code true} if is a linked offer, or {@code false} if it is a standalone offer
     */
    public static CharSequence getOfferExpiryPrompt(Context context, Date expiry, boolean linked) {
        // Get the base styled strings
        String time = DateUtil.formatStyled(context, expiry, DateUtil.DateStyle.TIME);
        // A value of 0 means the expiry is neither today nor tomorrow, and the full-date message
        // is used instead.
        int resId = 0;
        if (DateUtil.isToday(expiry)) {
            resId = R.string.wp_appointment_offer_expire_today;
        } else if (DateUtil.isTomorrow(expiry)) {
            resId = R.string.wp_appointment_offer_expire_tomorrow;
        }

        // Get the 'prompt' string which is dependent on the type of offer is is being displayed by the caller
        String promptStr = linked ? context.getString(R.string.wp_appointment_linked_fast_pass_offer_prompt)
                : context.getString(R.string.wp_appointment_standalone_fast_pass_offer_prompt);
        SpannableStringBuilder builder = new SpannableStringBuilder(promptStr);

        // Define styling for the characters enclosed in the positional markers.
        final StyleSpan normalSpan = new StyleSpan(Typeface.NORMAL);
        final ForegroundColorSpan boldRedSpan = new ForegroundColorSpan(UiCompat.getColorFromContext(context, R.color.wp_Red));
        final CharacterStyle[] normal = new CharacterStyle[]{normalSpan, boldRedSpan};
        // The wrapped copies give distinct span instances, so the same style can be applied to
        // more than one range within a single string.
        final CharacterStyle[] bold = new CharacterStyle[]{CharacterStyle.wrap(normalSpan), CharacterStyle.wrap(boldRedSpan)};

        // Format expiration text and append
        if (resId != 0) {
            CharSequence expireLine = ViewUtil.formatWithStyledArgs(context, new String[]{time}, resId, new CharacterStyle[][] {bold});
            // Append the styled string to the prompt
            builder.append(ViewUtil.applyStyleSpans(new char[]{'^'}, expireLine, new CharacterStyle[][]{normal}));
        } else {
            String formattedTime = DateUtil.formatStyled(context, expiry, DateUtil.DateStyle.FULL);
            builder.append(ViewUtil.formatWithStyledArgs(context, new String[]{formattedTime, time}, R.string.wp_appointment_offer_expire, new CharacterStyle[][]{normal, bold}));
        }

        // Return the finished string
        return builder;
    }

    /**
     * Gets the expiration message for the given expiration date and time
     */
    public static String getOfferExpiryText(Context context, Date expDate) {
        String time = DateUtil.formatStyled(context, expDate, DateUtil.DateStyle.TIME);

        String expireMessage = null;
        if (DateUtil.isToday(expDate)) {
            expireMessage = context.getString(R.string.wp_appointment_offer_expire_today, time);
        } else if (DateUtil.isTomorrow(expDate)) {
            expireMessage = context.getString(R.string.wp_appointment_offer_expire_tomorrow, time);
        }

        if (expireMessage != null) {
            // The '^' markers that carry styling in the prompt version are removed for plain text.
            return expireMessage.replace("^", "");
        }

        String formattedTime = DateUtil.formatStyled(context, expDate, DateUtil.DateStyle.FULL);
        return context.getString(R.string.wp_appointment_offer_expire, formattedTime, time);

    }

    public static boolean isOfferComplete(Offer offer) {
        // Every status listed here counts as complete, Active included; Accepted counts as
        // complete only once the wait-list entry has a current appointment.
        switch (offer.getStatus()) {
            case Declined:
            case Expired:
            case Unavailable:
            case Active:
            case Deleted:
                return true;

            case Accepted:
                WaitListEntry entry = offer.getWaitListEntry();
                return entry != null && entry.getCurrentAppointment() != null;

            default:
                // Additional statuses will be considered incomplete
                return false;
        }
    }

    /**
     * Gets the text for the given offer status, such as who accepted or declined the offer.
     *
     * @param waitList The wait list entry the offer belongs to
     * @return The text to display, or null if a status is unavailable at this time
     */
    public static String getOfferCellText(Context context, WaitListEntry waitList) {
        String statusText = null;

        if (waitList == null) {
            return null;
        }

        Offer offer = waitList.getBestOffer();
        if (offer == null) {
            return null;
        }

        Offer.OfferStatus status = offer.getStatus();
        if (status == null) {
            return null;
        }

        RespondingMyChartUser user = offer.getRespondingUser();
        String userName = user == null ? null : user.getName();
        // An Accepted offer with no current appointment, or any status not handled here, leaves
        // statusText null, and the "unavailable" text is used below.
        switch (status) {
            case Declined:
                statusText = !StringUtils.isNullOrEmpty(userName) ? context.getString(R.string.wp_appointment_offer_cell_declined, userName) : context.getString(R.string.wp_appointment_offer_cell_declined_no_user);

                break;
            case Expired:
                statusText = context.getString(R.string.wp_appointment_offer_cell_expired);
                break;
            case Accepted:
                AutoWaitListAppointment appointment = waitList.getCurrentAppointment();
                if (appointment == null) {
                    break;
                }

                String date = DateUtil.formatWithStyle(context, appointment.getDateTime(), DateUtil.DateStyle.FULL, appointment.getTimeZone());
                String time = DateUtil.formatWithStyle(context, appointment.getDateTime(), DateUtil.DateStyle.TIME, appointment.getTimeZone());

                statusText = !StringUtils.isNullOrEmpty(userName) ? context.getString(R.string.wp_appointment_offer_cell_accepted, userName, date, time) :
                        context.getString(R.string.wp_appointment_offer_cell_accepted_no_user, date, time);
                break;
        }

        if (StringUtils.isNullOrEmpty(statusText)) {
            // Statuses that are not explicitly handled will fall through to here
            statusText = context.getString(R.string.wp_appointment_offer_cell_unavailable);
        }

        return statusText;
    }

    public static class WaitListRemovalAlert {
        public String title;
        public String message;
        public String getOffAction;
        public String stayOnAction;
    }

    //region Video

    public static LinkItem getVideoHardwareError(Context context, ActivityUtil.AlertKey permissionKey) {
        String title = context.getString(R.string.wp_appointment_video_cannot_start_generic);
        String message = null;

        // Only ALL_HARDWARE_PRESENT returns null. Any other unhandled key still gives a dialog,
        // with a null message.
        switch (permissionKey) {
            case NO_CAMERA_OR_MICROPHONE:
                message = context.getString(R.string.wp_appointment_device_no_mike_camera);
                break;
            case NO_MICROPHONE:
                message = context.getString(R.string.wp_appointment_device_no_mike);
                break;
            case NO_CAMERA:
                message = context.getString(R.string.wp_appointment_device_no_camera);
                break;
            case ALL_HARDWARE_PRESENT:
                return null;
            default:
                break;
        }

        return new LinkItem(title, message);
    }

    public static LinkItem getVideoTooEarlyDialog(Context context, int minutesUntilVisit) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = context.getString(R.string.wp_appointment_video_too_early, Integer.toString(minutesUntilVisit));

        return new LinkItem(title, message);
    }

    public static LinkItem getVideoConferenceFullDialog(Context context) {
        String title = context.getString(R.string.wp_appointment_video_conference_full_title);
        String message = context.getString(R.string.wp_appointment_video_conference_full_message);

        return new LinkItem(title, message);
    }

    public static LinkItem getVideoAlreadyConnectedDialog(Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = context.getString(R.string.wp_appointment_video_user_already_connected_message);

        return new LinkItem(title, message);
    }

    public static LinkItem getVideoTestSucceededDialog(Context context) {
        String title = context.getString(R.string.wp_appointment_video_test_succeeded_title);
        String message = context.getString(R.string.wp_appointment_video_test_succeeded_message);

        return new LinkItem(title, message);
    }

    public static LinkItem getNotAllowedToJoinDialog(Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = BrandingStrings.getString(context, BrandingStrings.BrandingStringType.NotAllowedToJoinVideoVisitMessage);

        return new LinkItem(title, message);
    }

    public static LinkItem getCannotJoinDialog(Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = BrandingStrings.getString(context, BrandingStrings.BrandingStringType.CannotJoinVideoVisitMessage);

        return new LinkItem(title, message);
    }

    public static LinkItem getVideoInitFailedDialog(Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = context.getString(R.string.wp_appointment_video_initialization_failed_generic_message);

        return new LinkItem(title, message);
    }

    public static WaitListRemovalAlert getWaitListRemovalAlert(Context context) {
        WaitListRemovalAlert alert = new WaitListRemovalAlert();
        alert.title = context.getString(R.string.wp_appointment_wait_list_confirm_removal_alert_title);
        alert.message = context.getString(R.string.wp_appointment_wait_list_confirm_removal_alert_message);
        alert.getOffAction = context.getString(R.string.wp_appointment_wait_list_confirm_removal_get_off_action_title);
        alert.stayOnAction = context.getString(R.string.wp_appointment_wait_list_confirm_removal_stay_on_action_title);

        return alert;
    }

    public static LinkItem getWaitListAddErrorDialog(Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = context.getString(R.string.wp_appointments_error_adding_wait_list_alert_message);

        return new LinkItem(title, message);
    }

    public static LinkItem getWaitListRemoveErrorDialog(Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = context.getString(R.string.wp_appointments_error_removing_wait_list_alert_message);

        return new LinkItem(title, message);
    }

    public static ChangeTypeAlert getChangeTypeAlert(Context context) {
        ChangeTypeAlert alert = new ChangeTypeAlert();
        alert.title = context.getString(R.string.wp_appointments_change_appointment_type_alert_title);
        alert.rescheduleAction = context.getString(R.string.wp_appointment_change_appointment_reschedule_alert_action_title);
        alert.cancelAction = context.getString(R.string.wp_appointment_change_appointment_cancel_alert_action_title);
        alert.goBackAction = context.getString(R.string.wp_generic_go_back);

        return alert;
    }

    public static LinkItem getConfirmingErrorDialog(Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = context.getString(R.string.wp_appointment_error_confirming_message);

        return new LinkItem(title, message);
    }

    //endregion

    public static CopayAlert getCopayAlert(Context context) {
        CopayAlert alert = new CopayAlert();
        alert.title = context.getString(R.string.wp_appointment_copay_ask_patient_alert_title);
        alert.message = context.getString(R.string.wp_appointment_copay_ask_patient_alert_message);
        alert.payNowAction = context.getString(R.string.wp_appointment_copay_ask_patient_alert_pay_now_action_title);
        alert.cancelAction = context.getString(R.string.wp_appointment_copay_ask_patient_alert_cancel_action_title);

        return alert;
    }

    public static class ChangeTypeAlert {
        public String title;
        public String rescheduleAction;
        public String cancelAction;
        public String goBackAction;
    }

    public static TextProvider getDurationDescriptor(Appointment appointment) {
        if (!shouldShowDuration(appointment)) {
            return null;
        }

        final int durationMins = appointment.getDuration();

        // The duration is split into whole hours and leftover minutes, e.g. 90 minutes gives 1
        // hour and 30 minutes, and 120 minutes gives 2 hours and 0 minutes, which uses the
        // hours-only text.
        final int hours = durationMins / 60;
        final int minutes = durationMins % 60;

        if (hours > 0 && minutes > 0) {
            return new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                @Override
                public String getText(Context context) {
                    // The plural form is picked by hours, not minutes.
                    return context.getResources().getQuantityString(R.plurals.wp_appointment_duration_minutes_hours, hours, Integer.toString(hours), Integer.toString(minutes));
                }
            });
        }

        if (hours > 0) {
            return new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                @Override
                public String getText(Context context) {
                    return context.getResources().getQuantityString(R.plurals.wp_appointment_duration_hours, hours, Integer.toString(hours));
                }
            });
        }

        // This is reached when hours is 0, so the duration is under 60 minutes; shouldShowDuration
        // has already ensured it is above 0.
        return new TextProvider.ResourceText(R.string.wp_appointment_duration_minutes, Integer.toString(minutes));
    }

    public static boolean shouldShowDuration(Appointment appointment) {
        if (appointment.isAdmission()) {
            return false;
        }

        if (appointment.isUpcomingED()) {
            return false;
        }

        if (!appointment.canDisplayDuration()) {
            return false;
        }

        if (appointment.isOnDemand()) {
            return false;
        }

        if (appointment.isEVisit()) {
            return false;
        }

        if (appointment.isSurgery()) {
            return false;
        }

        // Appointments with check-in available hide the duration, which matches
        // getExpectedTimeText leaving out the start time for them.
        if (appointment.isCheckInAvailable()) {
            return false;
        }

        return appointment.getDuration() > 0;
    }

    //endregion

    public static String getCheckInLocationName(Appointment appointment) {
        if (!appointment.isAdmission()) {
            return null;
        }

        if (appointment.isVirtual() || appointment.isTelemedicine()) {
            return null;
        }

        // This is reached only for in-person admissions; a null location would throw here.
        return appointment.getLocation().getName();
    }

    public static String getDepartmentOrProviderAddress(Appointment appointment) {
        if (appointment.isVirtual() || appointment.isTelemedicine()) {
            return null;
        }

        Department dept = appointment.getPrimaryDepartment();
        // The department's display address is preferred, and the provider's address is the
        // fallback; if both are empty the result is null.
        String deptAddress = dept == null ? null : dept.getDisplayAddress();
        if (!StringUtils.isNullOrEmpty(deptAddress)) {
            return deptAddress;
        }

        Provider provider = appointment.getPrimaryProvider();
        String providerAddress = provider == null ? null : provider.getAddress();
        if (!StringUtils.isNullOrEmpty(providerAddress)) {
            return providerAddress;
        }

        return null;
    }

    public static String getArrivalLocation(Appointment appointment) {
        if (appointment.isVirtual() || appointment.isTelemedicine()) {
            return null;
        }

        Department dept = appointment.getPrimaryDepartment();
        if (dept == null) {
            return null;
        }

        return dept.getArrivalLocation();
    }

    public static String getArrivalInstructions(Appointment appointment) {
        if (appointment.isVirtual() || appointment.isTelemedicine()) {
            return null;
        }

        Department dept = appointment.getPrimaryDepartment();
        if (dept == null) {
            return null;
        }

        return dept.getArrivalInstructions();
    }

    public static boolean hasCopayOrOffer(Appointment appointment) {
        // It's only eligible for payment if it is not an external org appointment
        if (appointment.isExternalOrg()) {
            return false;
        }

        // Either user arrival being allowed, or any non-zero self-arrival mechanism, is enough.
        return appointment.isUserArrivalAllowed() || appointment.getSelfArrivalMechanism() != 0;
    }

    public static boolean canOpenVisitDetails(Appointment appointment) {
        // Requires a recorded arrival
        if (!appointment.isArrivalRecorded()) {
            return false;
        }

        if (!appointment.isClinicalInformationAvailable()) {
            return false;
        }

        // Any pending cancel or reschedule request hides visit details.
        if (appointment.isDirectCancelPending() || appointment.isCancelPending() || appointment.isRescheduleRequested()) {
            return false;
        }

        return isSummaryPermitted(appointment.isAdmission());
    }

    public static boolean canOpenEligibleSummary(Appointment appointment) {
        // Need feature
        return appointment.isClinicalInformationAvailable()
                && appointment.isClinicalNoteAvailable()
                && Session.isWebAppUser()
                && (isSummaryPermitted(appointment.isAdmission()) || appointment.isExternalOrg());
    }

    public static boolean isSummaryPermitted(boolean isAdmission) {
        if (isAdmission) {
            // Admissions and other visits are controlled by separate session flags.
            return Session.hasCurrentFlag("ADMISSIONS");
        }

        return Session.hasCurrentFlag("VISITSUMMARY");
    }
}
