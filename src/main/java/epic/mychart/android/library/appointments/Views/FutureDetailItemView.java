/*
 * Shows one detail row of the future appointment details: a header line, a detail line, and an
 * accessory slot that holds an action button, a loading spinner or a completion image. Binding
 * subscribes to four observable values of an ActionButtonViewModel. Text changes go straight to
 * the labels, while button-state and info changes together decide which accessory is visible, and
 * currentAccessory records which one is showing. Button clicks go to the protected onActionClick
 * hook, which does nothing here and which subclasses override to reach their own model.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.ActionButtonViewModel;
import epic.mychart.android.library.appointments.viewmodels.FutureDetailItemViewModel;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.shared.Views.VerticalIconTextButton;
import epic.mychart.android.library.shared.picker.IconLabel;

/**
 * Shows the detail for a single item in the Future Appointment details section.
 */
public class FutureDetailItemView extends FrameLayout implements VisitGuideDetailBindable {
    private TextView headerLabel;
    private TextView detailLabel;
    private RelativeLayout accessoryContainer;
    private ImageView completeImage;
    private VerticalIconTextButton actionButton;
    private ProgressBar loadingIndicator;
    /**
     * Child that currently fills the accessory slot, or null when the slot is hidden; the info
     * listener checks it so that it does not attach the button listener again while the button is
     * already showing.
     */
    private View currentAccessory;
    /**
     * Stored so that showActionButton and the info listener can read the current button state and
     * info outside their own change events.
     */
    private ActionButtonViewModel detailViewModel;

    /**
     * This single-Context constructor is the form GetReadySectionView.createItemView calls by
     * reflection, and the annotation keeps it from being stripped by code shrinking.
     */
    @Keep
    public FutureDetailItemView(Context context) {
        super(context);
        initViews();
    }

    public FutureDetailItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FutureDetailItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.wp_future_appointment_detail_item_view, this);
        headerLabel = findViewById(R.id.wp_header_label);
        detailLabel = findViewById(R.id.wp_detail_label);
        completeImage = findViewById(R.id.wp_action_complete_image_view);
        actionButton = findViewById(R.id.wp_icon_text_button);
        loadingIndicator = findViewById(R.id.wp_loading_indicator);
        accessoryContainer = findViewById(R.id.wp_accessory_view_container);
    }

    /**
     * Only ActionButtonViewModel items are bound; any other detail model is ignored, and the
     * earlier subscriptions stay in place.
     */
    @Override
    public void setViewModel(FutureDetailItemViewModel item) {
        if(item instanceof ActionButtonViewModel) {
            setViewModel((ActionButtonViewModel) item);
        }
    }

    /**
     * Binds the given view model to this view.
     * @param viewModel The future detail item view model to bind
     */
    public void setViewModel(final ActionButtonViewModel viewModel) {
        // The field is set before subscribing because the info listener and showActionButton read
        // it.
        detailViewModel = viewModel;
        // Unbinding before subscribing lets a rebound view stop reacting to the model it was bound
        // to before.
        PEBindingManager.unbind(this);
        viewModel.getPrimaryText().subscribe(this, new IPEChangeEventListener<FutureDetailItemView, TextProvider>() {
            @Override
            public void onChange(FutureDetailItemView interestedParty, TextProvider oldVal, TextProvider newVal) {
                headerLabel.setText(newVal == null ? null : newVal.getCharSequence(getContext()));
            }
        });
        viewModel.getSecondaryText().subscribe(this, new IPEChangeEventListener<FutureDetailItemView, TextProvider>() {
            @Override
            public void onChange(FutureDetailItemView interestedParty, TextProvider oldVal, TextProvider newVal) {
                detailLabel.setText(newVal == null ? null : newVal.getCharSequence(getContext()));
            }
        });
        viewModel.getButtonState().subscribe(this, new IPEChangeEventListener<FutureDetailItemView, ActionButtonViewModel.ButtonState>() {
            @Override
            public void onChange(FutureDetailItemView interestedParty, ActionButtonViewModel.ButtonState oldVal, ActionButtonViewModel.ButtonState newVal) {
                // A null state is handled the same way as LOADING, so the slot shows the spinner
                // until a real state arrives.
                if (newVal == null) {
                    showLoading();
                } else {
                    switch (newVal) {
                        case DISPLAYING_BUTTON:
                            showActionButton();
                            break;
                        case LOADING:
                            showLoading();
                            break;
                        case ACTION_COMPLETE:
                            showActionComplete();
                            break;
                    }
                }
            }
        });
        viewModel.getInfo().subscribe(this, new IPEChangeEventListener<FutureDetailItemView, IconLabel>() {
            @Override
            public void onChange(FutureDetailItemView interestedParty, IconLabel oldVal, IconLabel newVal) {
                // The button always receives the new info, but the slot changes only while the
                // state is DISPLAYING_BUTTON. In LOADING or ACTION_COMPLETE the spinner or image
                // stays, and showActionButton reads the stored info when the state changes.
                actionButton.setViewModel(newVal);
                if (detailViewModel != null &&
                        detailViewModel.getButtonState().getValue() == ActionButtonViewModel.ButtonState.DISPLAYING_BUTTON) {
                    if (newVal != null) {
                        accessoryContainer.setVisibility(VISIBLE);
                        // Attaching is skipped when the button is already the accessory. After
                        // showLoading or showActionComplete, currentAccessory points elsewhere, so
                        // the listener is attached again here.
                        if (currentAccessory != actionButton) {
                            actionButton.setVisibility(VISIBLE);
                            actionButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    onActionClick();
                                }
                            });
                            currentAccessory = actionButton;
                        }
                    } else {
                        // Null info while the button state is active hides the whole slot, because
                        // there is no button to show.
                        accessoryContainer.setVisibility(GONE);
                        actionButton.setVisibility(GONE);
                        currentAccessory = null;
                    }
                }
            }
        });
    }

    /**
     * Shows the loading indicator for this view.
     */
    private void showLoading() {
        // Each show method hides the other two accessories and clears the button listener whenever
        // the button is hidden, so a hidden button cannot trigger onActionClick.
        accessoryContainer.setVisibility(VISIBLE);
        actionButton.setVisibility(GONE);
        actionButton.setOnClickListener(null);
        completeImage.setVisibility(GONE);
        loadingIndicator.setVisibility(VISIBLE);
        currentAccessory = loadingIndicator;
    }

    /**
     * Shows the action complete image for this view.
     */
    private void showActionComplete() {
        accessoryContainer.setVisibility(VISIBLE);
        actionButton.setVisibility(GONE);
        actionButton.setOnClickListener(null);
        loadingIndicator.setVisibility(GONE);
        completeImage.setVisibility(VISIBLE);
        currentAccessory = completeImage;
    }

    /**
     * Shows the action button for this view.
     */
    private void showActionButton() {
        // The button shows only when there is both a bound model and non-null info. For example,
        // DISPLAYING_BUTTON with null info hides the slot entirely and leaves currentAccessory
        // null.
        boolean showActionButtons = detailViewModel != null && detailViewModel.getInfo().getValue() != null;
        accessoryContainer.setVisibility(showActionButtons ? VISIBLE : GONE);
        completeImage.setVisibility(GONE);
        loadingIndicator.setVisibility(GONE);
        if (showActionButtons) {
            actionButton.setVisibility(VISIBLE);
            actionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onActionClick();
                }
            });
            currentAccessory = actionButton;
        } else {
            actionButton.setVisibility(GONE);
            actionButton.setOnClickListener(null);
            currentAccessory = null;
        }
    }

    /**
     * Method to handle when the action button is clicked.
     */
    protected void onActionClick() {}
}
