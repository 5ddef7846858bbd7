/*
 * Decides whether a telemedicine appointment needs a video visit banner and which message it
 * shows. bind checks isVideoVisitBannerNeeded and then maps the appointment's cannot-join reason
 * to a message, which it publishes through the videoVisitMessage observable for the view. Messages
 * that depend on the Context or on branding are built as lazy TextProviders, while fixed ones are
 * resource texts. Any reason without its own case gets the general video visit banner.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.dialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.webapp.WebLoginHelper;

public class VideoVisitBannerPresenter implements AppointmentDetailItem {

    public final PEChangeObservable<TextProvider> videoVisitMessage = new PEChangeObservable<>(null);

    /**
     * Admissions and upcoming ED visits never get a banner; otherwise the result is simply whether
     * the appointment is telemedicine.
     */
    public static boolean isVideoVisitBannerNeeded(AppointmentWrapper appointment){
        final Appointment appt = appointment.appointment;
        if (appt.isAdmission()) {
            return false;
        }
        if (appt.isUpcomingED()) {
            return false;
        }
        return appt.isTelemedicine();
    }

    @Override
    public void bind(AppointmentWrapper appointment) {
        // When no banner is needed the observable is left untouched, so it keeps whatever value it
        // already held.
        if(!isVideoVisitBannerNeeded(appointment)){
            return;
        }

        final Appointment appt = appointment.appointment;
        switch(appt.getCannotJoinReason()){
            case ECHECK_IN_INCOMPLETE:
                // The check-in title is built at display time, and the message wording depends on
                // whether the mobile-optimized web mode is enabled.
                videoVisitMessage.setValue(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                    @Override
                    public String getText(Context context) {
                        String checkInTitle = AppointmentDisplayUtil.getCheckInTitle(context, appt);
                        return WebLoginHelper.isMobileOptimizedWebEnabled() ?
                            context.getString(R.string.wp_appointment_video_echeckin_required_alert_message, checkInTitle) :
                            context.getString(R.string.wp_appointment_video_echeckin_required_alert_message_website, checkInTitle);
                    }
                }));
                break;
            case CONFERENCE_FULL:
                setConferenceFullMessage();
                break;
            case HAS_DENY_JOINING_VISIT_SECURITY_POINT:
                setNotAllowedMessage();
                break;
            case RULE_PREVENTING_JOINING_VIDEO_VISIT:
                setCannotJoinMessage();
                break;
            default:
                setVideoVisitBanner();
        }
    }

    @Override
    public void setListener(Object listener) {}

    void setConferenceFullMessage() {
        videoVisitMessage.setValue(new TextProvider.ResourceText(
                R.string.wp_future_appointments_video_visit_conference_full_message));
    }

    void setVideoVisitBanner() {
        videoVisitMessage.setValue(new TextProvider.ResourceText(
                R.string.wp_future_appointments_video_visit_banner_message));
    }

    void setNotAllowedMessage() {
        // Branding strings are looked up lazily with the Context, and the same holds for the
        // cannot-join message below.
        videoVisitMessage.setValue(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
            @Override
            public String getText(Context context) {
                return BrandingStrings.getString(context, BrandingStrings.BrandingStringType.NotAllowedToJoinVideoVisitMessage);
            }
        }));
    }

    void setCannotJoinMessage() {
        videoVisitMessage.setValue(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
            @Override
            public String getText(Context context) {
                return BrandingStrings.getString(context, BrandingStrings.BrandingStringType.CannotJoinVideoVisitMessage);
            }
        }));
    }

}
