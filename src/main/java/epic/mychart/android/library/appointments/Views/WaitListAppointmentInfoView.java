/*
 * Fills a vertical stack of labels and a date view from one AutoWaitListOfferItem, taking each
 * text from the item with this view's context. The getters read the labels back rather than the
 * item, so they report what was last written. Before setViewModel runs, they return whatever text
 * the inflated layout holds.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AutoWaitListOfferItem;
import epic.mychart.android.library.shared.Views.DateView;
import epic.mychart.android.library.shared.picker.DateViewModel;
import epic.mychart.android.library.utilities.CurrencyFormatter;

/**
 * Shows one appointment of a wait-list offer: its title, date, time, visit type, provider and
 * department. The shown texts can be read back for accessibility descriptions.
 */
public class WaitListAppointmentInfoView extends LinearLayout {
    private TextView titleLabel;
    private DateView dateView;
    private TextView timeLabel;
    private TextView visitNameLabel;
    private TextView providerLabel;
    private TextView departmentLabel;

    @Keep
    public WaitListAppointmentInfoView(Context context) {
        super(context);
        initViews();
    }

    public WaitListAppointmentInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public WaitListAppointmentInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Orientation is set before inflating so the inflated children stack top to bottom.
        setOrientation(VERTICAL);
        View rootView = inflate(getContext(), R.layout.wp_wait_list_appointment_info_view, this);
        titleLabel = rootView.findViewById(R.id.wp_wait_list_appointment_title_label);
        dateView = rootView.findViewById(R.id.wp_wait_list_appointment_date_view);
        timeLabel = rootView.findViewById(R.id.wp_wait_list_appointment_time_label);
        visitNameLabel = rootView.findViewById(R.id.wp_wait_list_appointment_visit_name_label);
        providerLabel = rootView.findViewById(R.id.wp_wait_list_appointment_provider_label);
        departmentLabel = rootView.findViewById(R.id.wp_wait_list_appointment_department_label);
    }

    /**
     * item must not be null, since it is used at once. Each call rewrites every label, so reusing
     * the view for another offer leaves no old text. When the item has no date, the hidden date
     * view still holds its last date.
     */
    public void setViewModel(AutoWaitListOfferItem item) {
        Context context = getContext();
        CurrencyFormatter.setText(titleLabel, item.getTitleText(context));

        DateViewModel date = item.getDateTime();
        // Without a date the date slot keeps its space, so offers with and without a date line up.
        if (date == null) {
            dateView.setVisibility(INVISIBLE);
        } else {
            dateView.setVisibility(VISIBLE);
            // Visibility is restored first because an earlier item without a date may have left
            // the slot invisible.
            dateView.setViewModel(date);
        }

        CurrencyFormatter.setText(timeLabel, item.getTimeText(context));
        CurrencyFormatter.setText(visitNameLabel, item.getVisitTypeText(context));
        CurrencyFormatter.setText(providerLabel, item.getProviderText(context));
        CurrencyFormatter.setText(departmentLabel, item.getDepartmentText(context));
    }

    /**
     * Returns the live date view, which is invisible when the last item had no date.
     */
    public DateView getDateView() {
        return dateView;
    }

    /**
     * Each text getter turns the label's current text into a String, dropping any styling spans.
     */
    public String getVisitName() {
        return visitNameLabel.getText().toString();
    }

    public String getTime() {
        return timeLabel.getText().toString();
    }

    public String getProviderName() {
        return providerLabel.getText().toString();
    }

    public String getDepartmentName() {
        return departmentLabel.getText().toString();
    }
}
