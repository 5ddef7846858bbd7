/*
 * Models a visit summary alert, reading the visit key, visit type, a formatted visit date and the
 * provider name when constructed. For a single alert, the row text names the visit date and, when
 * present, the provider, with the nickname added for proxy access. For several alerts it shows
 * only the count. Tapping opens the after-visit summary for a single alert with a visit key, and
 * otherwise the appointments list.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertFormattedDate;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPVisitSummaryAlert;
import epic.mychart.android.library.appointments.AppointmentAfterVisitSummaryActivity;
import epic.mychart.android.library.appointments.AppointmentsFragment;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.TextHelper;

/**
 * Alert model for the Visit Summary alert type.
 */
public class VisitSummaryAlert extends BaseAlert implements IWPVisitSummaryAlert {
    private String visitKey;
    private String visitType;
    private AlertFormattedDate visitDate;
    private String providerName;

    public VisitSummaryAlert(Context context, DummyAlert dummyAlert) {
        super(dummyAlert);
        visitKey = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertDataField.KEY);
        visitType = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertDataField.VISIT_TYPE);
        // Unlike the upcoming appointments alert, the date is built with an extra true option
        // passed to the formatter.
        visitDate = AlertFormattedDate.forAlertWithOptions(context, dummyAlert, true);
        providerName = dummyAlert.getAlertInfo().getProviderName();
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_appointments;
    }

    @Override
    public String getDisplayString(Context context) {
        if (getCount() == 1) {
            // A single alert without a date yields empty text, since every single-alert string
            // takes the date.
            if (getVisitDate() == null) {
                return "";
            }

            if (CurrencyFormatter.isProxy(getPatientAccess())) {
                if (StringUtils.isNullOrEmpty(getProviderName())) {
                    // The date object itself is passed as the format argument, not a preformatted
                    // string.
                    return context.getString(R.string.wp_alert_visitsummary_pt_no_provider, getPatientAccess().getNickname(), getVisitDate());
                } else {
                    return context.getString(R.string.wp_alert_visitsummary_pt, getPatientAccess().getNickname(), getProviderName(), getVisitDate());
                }
            } else {
                if (StringUtils.isNullOrEmpty(getProviderName())) {
                    return context.getString(R.string.wp_alert_visitsummary_no_provider, getVisitDate());
                } else {
                    return context.getString(R.string.wp_alert_visitsummary, getProviderName(), getVisitDate());
                }
            }
        } else if (CurrencyFormatter.isProxy(getPatientAccess())) {
            // Any count other than 1, including 0, reaches the multiple-alert strings, with the
            // count passed as a string; for example, 3 is passed as "3".
            return context.getString(R.string.wp_alert_visitsummary_pt_multiple, getPatientAccess().getNickname(), String.valueOf(getCount()));
        } else {
            return context.getString(R.string.wp_alert_visitsummary_multiple, String.valueOf(getCount()));
        }
    }

    @Override
    public Intent getActivityIntent(Context context) {
        Intent intent = null;
        // The summary screen needs both a single alert and a non-empty visit key, which
        // getVisitDAT returns.
        if ((getCount() == 1) && (!TextHelper.isNullOrEmpty(getVisitDAT()))) {
            intent = AppointmentAfterVisitSummaryActivity.makeAvsIntent(context, getVisitDAT());
        }

        // Otherwise the appointments list is used if it is allowed for this patient index, and
        // null is returned if it is not.
        if ((intent == null) && (AppointmentsFragment.isAllowedType(getPatientIndex()))) {
            intent = AppointmentsFragment.createIntent(context);
        }

        return intent;
    }

    @Override
    protected boolean isSpringboardHidden() {
        return false;
    }

    @Override
    public String getVisitDAT() {
        return visitKey;
    }

    @Override
    public IWPFormattedDate getVisitDate() {
        return visitDate;
    }

    @Override
    public String getProviderName() {
        return providerName;
    }

    @Override
    public String getVisitType() {
        return visitType;
    }

    @Override
    public Bitmap getBitmap() {
        return SpringboardFeature.APPOINTMENTS_LIST.getBitmap();
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public boolean isRemovable() {
        return false;
    }
}
