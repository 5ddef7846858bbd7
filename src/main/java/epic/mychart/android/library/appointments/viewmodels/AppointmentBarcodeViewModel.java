/*
 * Fills three observables with the check-in barcode section for one appointment: a title built
 * from string resources at display time, the barcode key as subtitle text, and the barcode bitmap.
 * bind is the only entry point. It first asks canShowBarcode, and when check-in is not relevant it
 * returns without touching any observable. For an appointment with component appointments, the key
 * and image come from the first component whose check-in is complete; otherwise they come from the
 * appointment itself.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.dialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.TextProvider;

public class AppointmentBarcodeViewModel implements AppointmentDetailItem {

    public final PEChangeObservable<TextProvider> title = new PEChangeObservable<>(null);
    public final PEChangeObservable<TextProvider> subtitle = new PEChangeObservable<>(null);
    public final PEChangeObservable<Bitmap> barcodeImage = new PEChangeObservable<>(null);

    public AppointmentBarcodeViewModel() { }

    @Override
    public void setListener(Object listener) {}

    @Override
    public void bind(AppointmentWrapper appointmentWrapper) {
        // Returning here leaves title, subtitle and barcodeImage holding whatever an earlier bind
        // set, or null on a fresh instance.
        if (!canShowBarcode(appointmentWrapper)) return;

        final Appointment appointment = appointmentWrapper.appointment;
        // The title is resolved only when a Context is passed to getText, so the resource strings
        // follow the locale in effect at display time.
        title.setValue(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
            @Override
            public String getText(Context context) {
                // When child check-ins are pending, only the second title line is shown. Otherwise
                // the check-in title is formatted into line one, which is joined to line two by a
                // newline.
                if (appointment.hasComponentAppointments() && AppointmentDisplayUtil.anyChildCheckInPending(appointment)) {
                    return context.getString(R.string.wp_appointment_barcode_section_title_line2);
                } else {
                    String checkInTitle = AppointmentDisplayUtil.getCheckInTitle(context, appointment);
                    return context.getString(R.string.wp_appointment_barcode_section_title_line1, checkInTitle)
                            + "\n" + context.getString(R.string.wp_appointment_barcode_section_title_line2);
                }
            }
        }));

        if (appointment.hasComponentAppointments()) {
            boolean componentFound = false;
            // The loop stops at the first component with a completed check-in, so when several
            // qualify only the earliest in list order supplies the barcode.
            for (Appointment componentAppointment : appointment.getComponentAppointments()) {
                if (AppointmentDisplayUtil.hasCompletedCheckIn(componentAppointment)) {
                    componentFound = true;
                    subtitle.setValue(new TextProvider.PlainText(componentAppointment.getBarcodeKey()));
                    barcodeImage.setValue(componentAppointment.getBarcodeImage());
                    break;
                }
            }

            if (!componentFound) {
                subtitle.setValue(null);
                barcodeImage.setValue(null);
            }
        } else {
            subtitle.setValue(new TextProvider.PlainText(appointment.getBarcodeKey()));
            barcodeImage.setValue(appointment.getBarcodeImage());
        }
    }

    public static boolean canShowBarcode(AppointmentWrapper appointmentWrapper) {
        return AppointmentDisplayUtil.isCheckInRelevant(appointmentWrapper.appointment);
    }
}
