/*
 * Fills one procedure row inside a surgical case: the procedure title, the surgeon text and an
 * optional surgeon photo. Values are read from the SurgicalProcedureViewModel once, in
 * setViewModel, with no observable subscription. A later change to the model shows only if
 * setViewModel is called again.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.SurgicalProcedureViewModel;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.images.ProviderImage;
import epic.mychart.android.library.utilities.CurrencyFormatter;

/**
 * Represents the procedures inside cases in the list of appointments
 */
public class CaseProcedureView extends LinearLayout {
    private TextView procedureNameView;
    private TextView procedureDetailView;
    private ProviderImageView surgeonPhotoView;

    @Keep
    public CaseProcedureView(Context context) {
        super(context);
        initViews();
    }

    public CaseProcedureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CaseProcedureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // The layout is inflated straight into this LinearLayout, so the lookups below search its
        // own children.
        inflate(getContext(), R.layout.wp_apt_future_appointment_surgical_case_details, this);

        procedureNameView = findViewById(R.id.wp_future_appointment_procedure_name);
        procedureDetailView = findViewById(R.id.wp_future_appointment_procedure_detail);
        surgeonPhotoView = findViewById(R.id.wp_future_appointment_primary_surgeon_photo);
    }

    public void setViewModel(SurgicalProcedureViewModel viewModel) {
        Context context = getContext();

        CurrencyFormatter.setTextOrHide(procedureNameView, viewModel.getTitle(context));

        CurrencyFormatter.setTextOrHide(procedureDetailView, viewModel.getSurgeonText(context));

        ProviderImage surgeonImage = viewModel.getProviderImage();
        String providerName = viewModel.getProviderText(context);
        // The photo view is hidden whenever the model has no image, even when a provider name
        // exists.
        if (surgeonImage == null) {
            surgeonPhotoView.setVisibility(GONE);
        } else {
            surgeonPhotoView.setVisibility(VISIBLE);
            // A missing provider name is passed as an empty string, so loadImage never receives
            // null for it.
            surgeonPhotoView.loadImage(surgeonImage, providerName != null ? providerName : "");
        }
    }
}
