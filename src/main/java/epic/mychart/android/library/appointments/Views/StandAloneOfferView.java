/*
 * Shows a standalone wait-list offer with a prompt, the offered appointment's details, and accept
 * and decline buttons. init inflates the layout as a single child and wires the buttons once;
 * their handlers read the viewModel field at click time, so they do nothing until setViewModel
 * accepts a StandAloneOfferViewModel. setViewModel fills the prompt and the appointment info view,
 * then builds accessibility descriptions from values read back out of that info view, so the info
 * view must be updated first.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AutoWaitListOfferItem;
import epic.mychart.android.library.appointments.viewmodels.SectionItem;
import epic.mychart.android.library.appointments.viewmodels.StandAloneOfferViewModel;
import epic.mychart.android.library.utilities.CurrencyFormatter;

/**
 * A stand alone view for displaying WaitListOffers
 */
public class StandAloneOfferView extends FrameLayout implements VisitGuideItemBindable {
    /**
     * Null until an offer model is set; both button handlers check it and return when it is null.
     */
    private StandAloneOfferViewModel viewModel;
    private TextView promptLabel;
    private WaitListAppointmentInfoView appointmentInfoView;
    private TextView acceptButton;
    private TextView declineButton;

    @Keep
    public StandAloneOfferView(Context context) {
        super(context);
        init();
    }

    public StandAloneOfferView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StandAloneOfferView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The layout is inflated without a parent and then added as this frame's only child, which
        // is how setupAccessibility finds it at index 0.
        View root = inflate(getContext(), R.layout.wp_standalone_offer_view, null);
        addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        promptLabel = root.findViewById(R.id.wp_wait_list_offer_prompt_label);
        appointmentInfoView = root.findViewById(R.id.wp_offered_appointment_info_view);
        acceptButton = root.findViewById(R.id.wp_accept_offer_text_view_button);
        declineButton = root.findViewById(R.id.wp_decline_offer_text_view_button);

        // The root is made important for accessibility and the info view's subtree is hidden, so
        // the combined description built in setupAccessibility is read instead of each detail
        // separately.
        root.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        appointmentInfoView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        acceptButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewModel == null) {
                    return;
                }
                viewModel.accept();
            }
        });
        declineButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewModel == null) {
                    return;
                }
                viewModel.decline();
            }
        });
    }

    @Override
    public void setViewModel(SectionItem item) {
        // Other item types are ignored, and the current model and texts remain.
        if (!(item instanceof StandAloneOfferViewModel)) {
            return;
        }

        StandAloneOfferViewModel offerViewModel = (StandAloneOfferViewModel) item;
        this.viewModel = offerViewModel;

        CurrencyFormatter.setText(promptLabel, offerViewModel.getPromptText(getContext()));

        AutoWaitListOfferItem offerItem = offerViewModel.getOfferItem();
        // With no offer item the info view is only hidden; setupAccessibility below still reads
        // from its getters.
        if (offerItem == null) {
            appointmentInfoView.setVisibility(GONE);
        } else {
            appointmentInfoView.setVisibility(VISIBLE);
            appointmentInfoView.setViewModel(offerItem);
        }

        // Runs last because the descriptions are built from appointmentInfoView, which was just
        // updated above.
        setupAccessibility(offerViewModel.getAccessibilityText(getContext()));
    }

    private void setupAccessibility(String fullAccessibilityText) {
        // The root description is the formatted offer summary followed directly by the model's
        // accessibility text, with nothing inserted between them.
        StringBuilder fullAccessibilityString = new StringBuilder();
        // The date argument is the month text immediately followed by the day text, joined as one
        // string with no separator.
        fullAccessibilityString.append(getContext().getString(R.string.wp_appointment_acc_fast_pass_new_offer,
                appointmentInfoView.getVisitName(),
                appointmentInfoView.getDateView().getMonthText() + appointmentInfoView.getDateView().getDayText(),
                appointmentInfoView.getTime(),
                appointmentInfoView.getProviderName(),
                appointmentInfoView.getDepartmentName()));
        fullAccessibilityString.append(fullAccessibilityText);
        // Sets the description on the inflated layout root added in init.
        getChildAt(0).setContentDescription(fullAccessibilityString);

        // The decline and accept descriptions reuse the date, time, provider and department from
        // the summary but leave out the visit name.
        declineButton.setContentDescription(getContext().getString(R.string.wp_appointment_acc_standalone_fast_pass_offer_decline_button,
                appointmentInfoView.getDateView().getMonthText() + appointmentInfoView.getDateView().getDayText(),
                appointmentInfoView.getTime(),
                appointmentInfoView.getProviderName(),
                appointmentInfoView.getDepartmentName()));

        acceptButton.setContentDescription(getContext().getString(R.string.wp_appointment_acc_shared_fast_pass_offer_accept_button,
                appointmentInfoView.getDateView().getMonthText() + appointmentInfoView.getDateView().getDayText(),
                appointmentInfoView.getTime(),
                appointmentInfoView.getProviderName(),
                appointmentInfoView.getDepartmentName()));
    }
}
