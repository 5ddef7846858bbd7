/*
 * Shows a wait-list offer alongside an already scheduled appointment: an expiry prompt, an info
 * view for the offered slot, one for the scheduled slot, and accept and decline buttons. It can be
 * bound either as a section item or as an appointment detail item; both paths store the
 * WaitListOfferViewModel and run the same setup. That setup sets the prompt, subscribes the two
 * info views to the model's offer and scheduled items, and then builds screen-reader descriptions
 * from the text those views now hold. Button clicks read the stored model at click time.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentDetailItem;
import epic.mychart.android.library.appointments.viewmodels.AutoWaitListOfferItem;
import epic.mychart.android.library.appointments.viewmodels.SectionItem;
import epic.mychart.android.library.appointments.viewmodels.WaitListOfferViewModel;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;

public class LinkedOfferView extends FrameLayout
    implements VisitGuideItemBindable, VideoVisitBindable{

    /**
     * Holds the two appointment info views; its child order is changed in initViews depending on a
     * session feature.
     */
    private LinearLayout appointmentInfoLayout;
    private TextView offerPromptLabel;
    private WaitListAppointmentInfoView offeredAppointmentView;
    private WaitListAppointmentInfoView scheduledAppointmentView;
    private TextView acceptOfferButton;
    private TextView declineOfferButton;

    @Keep
    public LinkedOfferView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public LinkedOfferView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LinkedOfferView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {

        LayoutInflater li = LayoutInflater.from(getContext());
        // Inflated with no parent and then added as the only child with match-parent size, so
        // getChildAt(0) on this view returns this layout root, which setupAccessibility depends
        // on.
        View view = li.inflate(R.layout.wp_linked_offer_view, null);
        addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        appointmentInfoLayout = (LinearLayout) view.findViewById(R.id.wp_appointment_info_linear_layout);
        offerPromptLabel = (TextView) view.findViewById(R.id.wp_wait_list_offer_prompt_label);
        scheduledAppointmentView = (WaitListAppointmentInfoView) view.findViewById(R.id.wp_scheduled_appointment_info_view);
        offeredAppointmentView = (WaitListAppointmentInfoView) view.findViewById(R.id.wp_offered_appointment_info_view);
        acceptOfferButton = (TextView) view.findViewById(R.id.wp_accept_offer_text_view_button);
        declineOfferButton = (TextView) view.findViewById(R.id.wp_decline_offer_text_view_button);

        // The root is announced as one element while both info views hide their children from
        // accessibility services, so the combined description set in setupAccessibility replaces
        // reading each field separately.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        scheduledAppointmentView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        offeredAppointmentView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        acceptOfferButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // viewModel is a field declared further down; it is read at click time and stays
                // null until a WaitListOfferViewModel is bound, in which case the click does
                // nothing.
                if(viewModel == null) {
                    return;
                }
                viewModel.acceptOffer();
            }
        });

        declineOfferButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(viewModel == null) {
                    return;
                }
                viewModel.declineOffer();
            }
        });

        // Without the HomePage feature the first child is moved last, so children [A, B, C] become
        // [B, C, A]; this runs once per view, at construction.
        if(!Session.hasFeature2019(AuthenticateResponse.HomeFeatureFlags.HomePage)) {
            // Without the home page feature, move the first child of the appointment info layout to the end
            View child = appointmentInfoLayout.getChildAt(0);
            appointmentInfoLayout.removeViewAt(0);
            appointmentInfoLayout.addView(child);
        }
    }

    /**
     * Set by both setViewModel overloads before setViewModelInternal runs, so the button listeners
     * see the new model.
     */
    @Nullable
    private WaitListOfferViewModel viewModel;
    @Override
    public void setViewModel(@NonNull SectionItem item) {
        // Other section item types are ignored and leave the current model and bindings unchanged;
        // the AppointmentDetailItem overload below does the same for its interface.
        if(!(item instanceof WaitListOfferViewModel)) {
            return;
        }
        this.viewModel = (WaitListOfferViewModel) item;
        setViewModelInternal((WaitListOfferViewModel)item);
    }

    @Override
    public void setViewModel(@NonNull AppointmentDetailItem item) {
        if(!(item instanceof WaitListOfferViewModel)) {
            return;
        }
        this.viewModel = (WaitListOfferViewModel) item;
        setViewModelInternal((WaitListOfferViewModel)item);
    }

    private void setViewModelInternal(@NonNull final WaitListOfferViewModel offerViewModel) {
        // The prompt is set once at bind time and is not observed, so it only changes when the
        // view is bound again.
        CurrencyFormatter.setText(offerPromptLabel, offerViewModel.getExpiryPrompt(getContext()));

        // Clears earlier bindings registered under this view before the two new subscriptions.
        PEBindingManager.unbind(this);
        offerViewModel.offerItem.subscribe(this, new IPEChangeEventListener() {
            @Override
            public void onChange(Object sender, Object oldVal, Object newVal) {
                setOfferItem((LinkedOfferView) sender, (AutoWaitListOfferItem) oldVal, (AutoWaitListOfferItem) newVal);
            }

            public void setOfferItem(@NonNull LinkedOfferView view, @Nullable AutoWaitListOfferItem oldVal, @Nullable AutoWaitListOfferItem newVal) {
                // A null offer hides the offered-slot view with GONE; otherwise it is shown and
                // bound to the item. The scheduled-slot listener below follows the same rule.
                if (newVal == null) {
                    view.offeredAppointmentView.setVisibility(View.GONE);
                } else {
                    view.offeredAppointmentView.setVisibility(VISIBLE);
                    view.offeredAppointmentView.setViewModel(newVal);
                }
            }
        });

        offerViewModel.autoAppointmentItem.subscribe(this, new IPEChangeEventListener() {
            @Override
            public void onChange(Object sender, Object oldVal, Object newVal) {
                setAutoAppointmentItem((LinkedOfferView) sender, (AutoWaitListOfferItem) oldVal, (AutoWaitListOfferItem) newVal);
            }

            public void setAutoAppointmentItem(@NonNull LinkedOfferView view,   @Nullable AutoWaitListOfferItem oldVal, @Nullable AutoWaitListOfferItem newVal) {
                if(newVal == null) {
                    view.scheduledAppointmentView.setVisibility(View.GONE);
                }
                else {
                    view.scheduledAppointmentView.setVisibility(VISIBLE);
                    view.scheduledAppointmentView.setViewModel(newVal);
                }
            }
        });
        // Runs after both subscriptions and reads back visit name, date, time, provider and
        // department from the two info views, so the descriptions match what those views hold at
        // this point rather than later changes to the items.
        setupAccessibility(offerViewModel.getExpiryText(getContext()));
    }

    // For Accessibility
    private void setupAccessibility(@NonNull String offerDateTime){
        StringBuilder rootViewDescription = new StringBuilder();

        // The root description is the offered slot, then the scheduled slot, then the expiry text;
        // in each, month and day text are joined with no separator.
        rootViewDescription.append(getContext().getString(R.string.wp_appointment_acc_fast_pass_new_offer,
                offeredAppointmentView.getVisitName(), offeredAppointmentView.getDateView().getMonthText() + offeredAppointmentView.getDateView().getDayText(),
                offeredAppointmentView.getTime(), offeredAppointmentView.getProviderName(), offeredAppointmentView.getDepartmentName()));
        rootViewDescription.append(getContext()
                .getString(R.string.wp_appointment_acc_linked_fast_pass_offer,
                        scheduledAppointmentView.getVisitName(), scheduledAppointmentView.getDateView().getMonthText() + scheduledAppointmentView.getDateView().getDayText(),
                        scheduledAppointmentView.getTime(), scheduledAppointmentView.getProviderName(), scheduledAppointmentView.getDepartmentName()));
        rootViewDescription.append(offerDateTime);
        // Sets the description on the inflated layout root added in initViews.
        getChildAt(0).setContentDescription(rootViewDescription);

        // The decline button is described using the scheduled appointment, and the accept button
        // below using the offered one, each with date, time, provider and department.
        declineOfferButton.setContentDescription(getContext()
                .getString(R.string.wp_appointment_acc_linked_fast_pass_offer_keep_button,
                        scheduledAppointmentView.getDateView().getMonthText() + scheduledAppointmentView.getDateView().getDayText(),
                        scheduledAppointmentView.getTime(), scheduledAppointmentView.getProviderName(), scheduledAppointmentView.getDepartmentName()));

        acceptOfferButton.setContentDescription(getContext()
                .getString(R.string.wp_appointment_acc_shared_fast_pass_offer_accept_button,
                        offeredAppointmentView.getDateView().getMonthText() + offeredAppointmentView.getDateView().getDayText(),
                        offeredAppointmentView.getTime(), offeredAppointmentView.getProviderName(), offeredAppointmentView.getDepartmentName()));
    }

}
