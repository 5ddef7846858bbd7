/*
 * Shows the prompt text for an inactive wait list offer: a fixed layout is inflated once, and each
 * bind fills its single label from a WaitListEntryViewModel title.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.SectionItem;
import epic.mychart.android.library.appointments.viewmodels.WaitListEntryViewModel;
import epic.mychart.android.library.utilities.CurrencyFormatter;

/**
 * A view for displaying the inactive offer prompt for an appointment
 */
public class InactiveOfferView extends FrameLayout implements VisitGuideItemBindable {
    private TextView promptLabel;

    @Keep
    public InactiveOfferView(Context context) {
        super(context);
        initViews();
    }

    public InactiveOfferView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public InactiveOfferView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        View view = inflate(getContext(), R.layout.wp_appointment_inactive_offer_view, this);
        promptLabel = view.findViewById(R.id.wp_inactive_offer_prompt_label);
    }

    @Override
    public void setViewModel(SectionItem item) {
        // Other item types are ignored, and the label keeps the previous prompt.
        if (!(item instanceof WaitListEntryViewModel)) return;

        WaitListEntryViewModel viewModel = (WaitListEntryViewModel) item;
        // The title is resolved with this view's context and set through
        // CurrencyFormatter.setText, the same helper the other appointment views here use for
        // their labels.
        CurrencyFormatter.setText(promptLabel, viewModel.getTitle(getContext()));
    }
}
