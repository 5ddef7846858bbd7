/*
 * Drives a check-in banner for one appointment through observable fields that a view can watch.
 * The constructor or bind stores the appointment and calls updateBanner. updateBanner picks
 * visibility, background colour and icon from the arrival status, then publishes title, body and
 * action-label providers that choose their wording from the same status when read. Colours come
 * from the organization's theme and the application context, while the texts use whatever Context
 * reads them. onActionClicked sends the tap to an ActionsListener set by the constructor or by
 * setListener.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.dialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;

public class CheckInStatus implements AppointmentDetailItem {
    /**
     * Each observable starts empty, with no texts, hidden, and 0 for colour and icon, until
     * updateBanner publishes values.
     */
    public final PEChangeObservable<TextProvider> title = new PEChangeObservable<>(null);
    public final PEChangeObservable<TextProvider> body = new PEChangeObservable<>(null);
    public final PEChangeObservable<Boolean> visible = new PEChangeObservable<>(false);
    public final PEChangeObservable<TextProvider> actionLabel = new PEChangeObservable<>(null);
    public final PEChangeObservable<Integer> backgroundColor = new PEChangeObservable<>(0);
    public final PEChangeObservable<Integer> iconResource = new PEChangeObservable<>(0);

    private Appointment appointment;
    private ActionsListener listener;

    /**
     * This form leaves the appointment and listener null, so onActionClicked does nothing until
     * bind and setListener have supplied them.
     */
    public CheckInStatus() {}

    public CheckInStatus(Appointment appointment, ActionsListener listener) {
        this.appointment = appointment;
        this.listener = listener;

        updateBanner(appointment);
    }

    @Override
    public void setListener(Object o) {
        // Objects of any other type are ignored, and the previous listener is kept.
        if (o instanceof ActionsListener) {
            listener = ((ActionsListener) o);
        }
    }

    @Override
    public void bind(AppointmentWrapper appointmentWrapper) {
        // Replaces the appointment and republishes the banner, so one instance can be rebound to
        // another appointment, subject to the theme check in updateBanner.
        this.appointment = appointmentWrapper.appointment;
        updateBanner(appointment);
    }

    private void updateBanner(final Appointment appointment) {
        IPETheme theme = null;

        // Both the organization context and its organization are checked before the theme is read.
        if (ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
            theme = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme();
        }

        // Without a theme the method returns before touching any observable, so earlier values, or
        // the initial hidden state, stay in place.
        if (theme == null){
            return;
        }
        Context appContext = MyChartManager.applicationContext;

        boolean bannerVisible = false;
        int backgroundColorValue;
        int iconResValue;

        // Example: SIGNEDIN with canCheckIn true and e-check-in not Completed gives a visible
        // banner on the faded container colour with the arrow icon. Once e-check-in is Completed,
        // the banner is hidden. Any status other than SIGNEDIN or CHECKEDIN gets the warning
        // colour and alert icon.
        switch (appointment.getArrivalStatus()) {
            case SIGNEDIN:
                bannerVisible = AppointmentDisplayUtil.canCheckIn(appointment) && appointment.getECheckInStatus() != Appointment.ECheckInStatus.Completed;
                backgroundColorValue = theme.getBrandedColor(appContext, IPETheme.BrandedColor.THEMED_FADED_CONTAINER_BACK);
                iconResValue = R.drawable.wp_icon_blue_arrow;
                break;
            case CHECKEDIN:
                // A checked-in patient always sees the banner.
                bannerVisible = true;
                backgroundColorValue = theme.getBrandedColor(appContext, IPETheme.BrandedColor.BANNER_POSITIVE_BACKGROUND_COLOR);
                iconResValue = R.drawable.wp_circle_check_icon;
                break;
            default:
                bannerVisible = true;
                backgroundColorValue = theme.getBrandedColor(appContext, IPETheme.BrandedColor.BANNER_WARNING_BACKGROUND_COLOR);
                iconResValue = R.drawable.wp_announcements_alert;
                break;
        }

        visible.setValue(bannerVisible);
        backgroundColor.setValue(backgroundColorValue);
        iconResource.setValue(iconResValue);

        title.setValue(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
            @Override
            public String getText(Context context) {
                // The status is read when the text is requested, so a later change to the
                // appointment's arrival status shows in the wording. Visibility, colour and icon
                // keep the status seen when updateBanner ran.
                switch (appointment.getArrivalStatus()) {
                    case SIGNEDIN:
                        return context.getString(R.string.wp_geofence_nextStep_extrasteps_title);
                    case CHECKEDIN:
                        return context.getString(R.string.wp_geofence_nextStep_title);
                    default:
                        // In a proxy session with a patient context, the title names the patient's
                        // nickname. Without a patient context it falls back to the plain title.
                        if (Session.isCurrentProxy()) {
                            PatientContext patientContext = Session.getPatientContext();
                            if (patientContext != null)
                                return context.getString(R.string.wp_appointment_arrival_banner_title_proxy_subject, patientContext.getPatient().getNickname());
                            else
                                return context.getString(R.string.wp_appointment_arrival_banner_title);
                        } else {
                            return context.getString(R.string.wp_appointment_arrival_banner_title);
                        }
                }
            }
        }));
        body.setValue(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
            @Override
            public String getText(Context context) {
                String body;
                switch (appointment.getArrivalStatus()) {
                    case SIGNEDIN:
                        // The appointment's own instructions come first. Only when they are null
                        // or empty is a fallback chosen, using the same e-check-in test as the
                        // visibility rule.
                        body = appointment.getPatientNextStepInstructions();
                        if (TextHelper.isNullOrEmpty(body)) {
                            boolean displayeCheckIn = AppointmentDisplayUtil.canCheckIn(appointment) && appointment.getECheckInStatus() != Appointment.ECheckInStatus.Completed;
                            body = displayeCheckIn
                                    ? context.getString(R.string.wp_geofence_nextStep_echeckin_message,
                                    BrandingStrings.getString(context, BrandingStrings.BrandingStringType.ECheckIn))
                                    : context.getString(R.string.wp_geofence_nextStep_default_message);
                        }
                        break;
                    case CHECKEDIN:
                        body = appointment.getPatientNextStepInstructions();
                        if (TextHelper.isNullOrEmpty(body)) {
                            body = context.getString(R.string.wp_geofence_nextStep_checkedin_message);
                        }
                        break;
                    default:
                        // The proxy branches return directly, so only the other bodies pass
                        // through trim.
                        if (Session.isCurrentProxy()) {
                            PatientContext patientContext = Session.getPatientContext();
                            if (patientContext != null)
                                return context.getString(R.string.wp_appointment_arrival_banner_body_proxy_subject, patientContext.getPatient().getNickname());
                            else
                                return context.getString(R.string.wp_appointment_arrival_banner_body);
                        } else {
                            body = context.getString(R.string.wp_appointment_arrival_banner_body);
                        }
                        break;
                }

                return body.trim();
            }
        }));
        actionLabel.setValue(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
            @Override
            public String getText(Context context) {
                switch (appointment.getArrivalStatus()) {
                    case SIGNEDIN:
                        boolean displayEcheckIn = AppointmentDisplayUtil.canCheckIn(appointment) && appointment.getECheckInStatus() != Appointment.ECheckInStatus.Completed;
                        // When there is no action, an empty string is returned rather than null.
                        return displayEcheckIn
                                ? BrandingStrings.getString(context, BrandingStrings.BrandingStringType.ECheckIn)
                                : "";
                    case CHECKEDIN:
                        return "";
                    default:
                        if (Session.isCurrentProxy()) {
                            PatientContext patientContext = Session.getPatientContext();
                            if (patientContext != null)
                                return context.getString(R.string.wp_appointment_arrival_banner_button_proxy_subject, patientContext.getPatient().getNickname());
                            else
                                return context.getString(R.string.wp_geofence_alert_yes);
                        } else {
                            return context.getString(R.string.wp_geofence_alert_yes);
                        }
                }
            }
        }));
    }

    public void onActionClicked() {
        // The tap is dropped when there is no listener, no appointment, or no CSN.
        if (listener == null || appointment == null || TextHelper.isNullOrEmpty(appointment.getCsn())) {
            return;
        }

        // Only DEFAULT status leads to check-in. Every other status, including SIGNEDIN and
        // CHECKEDIN, opens details.
        if (appointment.getArrivalStatus() == Appointment.CheckInStatus.DEFAULT) {
            listener.onCheckInClicked(appointment);
        } else {
            listener.onDetailsClicked(appointment);
        }
    }

    /**
     * Static, so eligibility can be checked without building a banner. The result is exactly what
     * hasCopayOrOffer reports.
     */
    public static boolean isCheckInEligible(Appointment appointment) {
       return AppointmentDisplayUtil.hasCopayOrOffer(appointment);
    }

    public interface ActionsListener {
        void onCheckInClicked(Appointment appointment);
        void onDetailsClicked(Appointment appointment);
    }
}
