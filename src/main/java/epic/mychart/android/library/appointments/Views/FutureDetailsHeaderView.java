/*
 * Shows the header of the future appointment details: the visit type, the date, and an
 * organization label that can carry an external-data icon. Binding subscribes to five observable
 * fields of a FutureDetailsHeaderViewModel. Three of them feed text into the labels, and two
 * control the organization label's visibility and icon. Both text colours are taken once, at
 * construction, from the session's tertiary colour.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentDetailItem;
import epic.mychart.android.library.appointments.viewmodels.FutureDetailsHeaderViewModel;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.customviews.ExternalDataCompoundLabel;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;

/**
 * The view for the Future Appointment Details header
 */
public class FutureDetailsHeaderView extends FrameLayout implements VideoVisitBindable {
    private TextView visitTypeLabel;
    private TextView dateLabel;
    private ExternalDataCompoundLabel organizationLabel;

    @Keep
    public FutureDetailsHeaderView(Context context) {
        super(context);
        initViews();
    }

    public FutureDetailsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FutureDetailsHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflating with a null root drops the layout root's own size parameters, so the header
        // uses the explicit MATCH_PARENT by WRAP_CONTENT parameters passed to addView.
        View view = inflate(getContext(), R.layout.wp_future_details_header_view, null);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        visitTypeLabel = view.findViewById(R.id.wp_future_details_header_visit_type_label);
        dateLabel = view.findViewById(R.id.wp_future_details_header_date_label);
        organizationLabel = view.findViewById(R.id.wp_future_details_organization_compound_label);
        // The icon size is fixed here, before any organization icon can be assigned.
        organizationLabel.setImageSizeResource(R.dimen.wp_external_image_large_size);
        int serverColor = Session.getServerTertiaryColor();
        visitTypeLabel.setTextColor(serverColor);
        dateLabel.setTextColor(serverColor);
    }

    @Override
    public void setViewModel(AppointmentDetailItem item) {
        // Items of any other type are ignored, and the existing subscriptions stay active.
        if (!(item instanceof FutureDetailsHeaderViewModel)) return;

        FutureDetailsHeaderViewModel viewModel = (FutureDetailsHeaderViewModel) item;

        // Subscriptions from a previous bind are released before new ones are added.
        PEBindingManager.unbind(this);

        viewModel.titleText.subscribe(this, new IPEChangeEventListener<FutureDetailsHeaderView, TextProvider>() {
            @Override
            public void onChange(FutureDetailsHeaderView interestedParty, TextProvider oldVal, TextProvider newVal) {
                // A null provider is passed on as null text instead of being dereferenced; the
                // date and organization listeners below do the same.
                CurrencyFormatter.setText(visitTypeLabel, newVal == null ? null : newVal.getText(getContext()));
            }
        });

        viewModel.dateText.subscribe(this, new IPEChangeEventListener<FutureDetailsHeaderView, TextProvider>() {
            @Override
            public void onChange(FutureDetailsHeaderView interestedParty, TextProvider oldVal, TextProvider newVal) {
                CurrencyFormatter.setText(dateLabel, newVal == null ? null : newVal.getText(getContext()));
            }
        });

        viewModel.organizationText.subscribe(this, new IPEChangeEventListener<FutureDetailsHeaderView, TextProvider>() {
            @Override
            public void onChange(FutureDetailsHeaderView interestedParty, TextProvider oldVal, TextProvider newVal) {
                organizationLabel.setLabel(newVal == null ? null : newVal.getText(getContext()), R.style.WP_Text_Body_Tertiary);
            }
        });

        viewModel.pending.subscribe(this, new IPEChangeEventListener<FutureDetailsHeaderView, Boolean>() {
            @Override
            public void onChange(FutureDetailsHeaderView interestedParty, Boolean oldVal, Boolean newVal) {
                // Only an explicit true shows the organization label, with the external icon
                // switched on; false or null hides it with GONE, so it takes no space.
                if(newVal != null && newVal.booleanValue()) {
                    organizationLabel.setShowExternalIcon(true);
                    organizationLabel.setVisibility(VISIBLE);
                } else {
                    organizationLabel.setVisibility(GONE);
                }
            }
        });

        viewModel.organization.subscribe(this, new IPEChangeEventListener<FutureDetailsHeaderView, OrganizationInfo>() {
            @Override
            public void onChange(FutureDetailsHeaderView interestedParty, OrganizationInfo oldVal, OrganizationInfo newVal) {
                // The icon is set only for an external organization. A null or internal
                // organization leaves the icon from before, and visibility is still decided by the
                // pending value.
                if(newVal != null && newVal.isExternal()) {
                    organizationLabel.setIcon(newVal);
                }
            }
        });
    }
}
