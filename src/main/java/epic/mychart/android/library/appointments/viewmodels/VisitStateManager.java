/*
 * Holds the state of a video-visit button as three observables: its label, whether video is
 * available, and whether the button shows. updateVideoButton chooses one of two paths by the
 * appointment's FDI id. A positive id uses the telemedicine support check and the appointment's
 * join flag. Any other id checks the device's camera and microphone through ActivityUtil. Each
 * path either hides the button or publishes a label, an availability and visible=true together.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.dialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.telemedicine.InitVideoResponse;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.utilities.ActivityUtil;

public class VisitStateManager {
    private final PEChangeObservable<TextProvider> button = new PEChangeObservable<>(null);
    private final PEChangeObservable<VideoAvailability> availability = new PEChangeObservable<>(null);
    private final PEChangeObservable<Boolean> visible = new PEChangeObservable<>(false);

    public PEChangeObservable<Boolean> getVisible() {
        return visible;
    }

    public void updateVideoButton(Context context, Appointment appointment) {
        // Example: an FDI id of 12 takes the future path, while 0 or a negative id takes the
        // hardware path.
        if (appointment.getFdiId() > 0) {
            updateFutureVideoButton(appointment);
        } else {
            updateCurrentVideoButton(context, appointment);
        }
    }

    private void updateFutureVideoButton(Appointment appointment) {
        // Non-telemedicine appointments always pass canStartVideo, and a telemedicine one passes
        // only when telemedicine is supported. Hiding leaves the label and availability from
        // earlier calls unchanged.
        if (!canStartVideo(appointment)) {
            visible.setValue(false);
            return;
        }

        getButton().setValue(new TextProvider.ResourceText(R.string.wp_future_appointment_start_video_button_title));
        getAvailability().setValue(appointment.canJoinVideoVisit() ? VideoAvailability.AVAILABLE : VideoAvailability.UNAVAILABLE);
        visible.setValue(true);
    }

    private void updateCurrentVideoButton(Context context, Appointment appointment) {
        if (!isVideoEligible(appointment)) {
            visible.setValue(false);
            return;
        }

        // When the camera or microphone is missing, availability stays UNAVAILABLE, so the button
        // shows a label naming the missing hardware while staying unavailable.
        VideoAvailability availability = VideoAvailability.UNAVAILABLE;
        int resId = 0;
        switch (ActivityUtil.getVideoHardwareStatus(context)) {
            case NO_CAMERA_OR_MICROPHONE:
                // We know they don't have a camera or microphone.  Can't use video.
                resId = R.string.wp_future_appointment_video_button_title_no_mike_no_camera;
                break;
            case NO_CAMERA:
                // We know they don't have a camera. Can't use video.
                resId = R.string.wp_future_appointment_video_button_title_no_camera;
                break;
            case NO_MICROPHONE:
                // We know they don't have a microphone.  Can't use video.
                resId = R.string.wp_future_appointment_video_button_title_no_mike;
                break;
            case ALL_HARDWARE_PRESENT:
                // We know they have both a camera and a microphone.  We'll assume they can use video.
                if (appointment.canJoinVideoVisit()) {
                    // They can use video, and it is available
                    resId = R.string.wp_future_appointment_start_video_button_title;
                    availability = VideoAvailability.AVAILABLE;
                } else if (appointment.getCannotJoinReason() == InitVideoResponse.CannotJoinReason.OUTSIDE_WINDOW) {
                    // They can use video, but it's before the window for it being available
                    resId = R.string.wp_future_appointment_test_video_button_title;
                    availability = VideoAvailability.AVAILABLE;
                } else {
                    // They can use video, but it's not available at the moment
                    resId = R.string.wp_future_appointment_start_video_button_title;
                    availability = VideoAvailability.UNAVAILABLE;
                }
                break;
        }

        getButton().setValue(new TextProvider.ResourceText(resId));
        getAvailability().setValue(availability);
        visible.setValue(true);
    }

    /**
     * Changes only visibility, so the label and availability remain for a later update.
     */
    public void hideVideo() {
        visible.setValue(false);
    }

    private boolean canStartVideo(Appointment appointment) {
        return !appointment.isTelemedicine() || TelemedicineUtil.isTelemedicineSupported();
    }

    private boolean isVideoEligible(Appointment appointment) {
        return AppointmentDisplayUtil.isVideoAvailable(appointment);
    }

    public PEChangeObservable<TextProvider> getButton() {
        return button;
    }

    public PEChangeObservable<VideoAvailability> getAvailability() {
        return availability;
    }

    /**
     * Package-private. This and showStartButton change only the label, not availability or
     * visibility.
     */
    void showTestButton() {
        getButton().setValue(new TextProvider.ResourceText(R.string.wp_future_appointment_test_video_button_title));
    }

    void showStartButton() {
        getButton().setValue(new TextProvider.ResourceText(R.string.wp_future_appointment_start_video_button_title));
    }

    public enum VideoAvailability {
        AVAILABLE,
        UNAVAILABLE;
    }
}
