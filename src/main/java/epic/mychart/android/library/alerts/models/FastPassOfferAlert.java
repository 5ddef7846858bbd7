/*
 * Models an offer alert tied to the appointments area, holding the appointment type and key read
 * from the alert data. The row text is picked from four strings by two tests: whether an
 * appointment type was supplied and whether the patient access counts as a proxy. Tapping leads to
 * the appointments list when that patient index allows it. The alert is always shown on the
 * springboard and is neither clickable nor removable.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPFastPassOfferAlert;
import epic.mychart.android.library.appointments.AppointmentsFragment;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.TextHelper;

public class FastPassOfferAlert extends BaseAlert implements IWPFastPassOfferAlert {
    private String appointmentType;
    private String alertKey;

    public FastPassOfferAlert(DummyAlert dummyAlert) {
        super(dummyAlert);
        appointmentType = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertDataField.NAME);
        alertKey = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertDataField.KEY);
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_appointments;
    }

    @Override
    public String getAppointmentType() {
        return appointmentType;
    }

    @Override
    public String getDisplayString(Context context) {
        // With a type, the text names it; without one, a generic wording is used. In both cases
        // proxy access adds the patient's nickname as the first argument.
        if (!TextHelper.isNullOrEmpty(appointmentType)) {
            if (CurrencyFormatter.isProxy(getPatientAccess())) {
                return context.getResources().getString(R.string.wp_alert_autowaitlist_pt_visittype, getPatientAccess().getNickname(), appointmentType);
            } else {
                return context.getResources().getString(R.string.wp_alert_autowaitlist_visittype, appointmentType);
            }
        }
        else if (CurrencyFormatter.isProxy(getPatientAccess())) {
            return context.getResources().getString(R.string.wp_alert_autowaitlist_pt, getPatientAccess().getNickname());
        }
        else {
            return context.getResources().getString(R.string.wp_alert_autowaitlist);
        }
    }

    @Override
    public Intent getActivityIntent(Context context) {
        // Null when the appointments screen is not allowed for this alert's patient index.
        return AppointmentsFragment.isAllowedType(getPatientIndex()) ? AppointmentsFragment.createIntent(context) : null;
    }

    @Override
    protected boolean isSpringboardHidden() {
        return false;
    }

    @Override
    public Bitmap getBitmap() {
        return SpringboardFeature.APPOINTMENTS_LIST.getBitmap();
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    public boolean isRemovable() {
        return false;
    }
}
