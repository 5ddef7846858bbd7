/*
 * Shows a provider and department card with text labels, a provider photo, and call and directions
 * buttons, each driven by one observable property of a ProviderDepartmentViewModel. setViewModel
 * keeps the model in a field and subscribes one listener per property, and each listener writes
 * its value into a single widget. The call and directions buttons are visible only while their
 * icon property is non-null. Their click handlers look up the stored model at click time. While a
 * button is shown, its matching label is marked not important for accessibility, and the label
 * returns to automatic when the button is hidden.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.cardview.widget.CardView;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentDetailItem;
import epic.mychart.android.library.appointments.viewmodels.ProviderDepartmentViewModel;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.images.ProviderImage;
import epic.mychart.android.library.shared.Views.VerticalIconTextButton;
import epic.mychart.android.library.shared.picker.IconLabel;
import epic.mychart.android.library.utilities.CurrencyFormatter;

public class ProviderDepartmentView extends FrameLayout implements VideoVisitBindable {
    private FrameLayout rootFrame;
    private CardView cardView;
    private TextView providerNameLabel;
    private TextView providerTypeLabel;
    private TextView departmentNameLabel;
    private TextView arrivalLocationLabel;
    private TextView departmentAddressLabel;
    private TextView arrivalInstructionsLabel;
    private TextView departmentPhoneLabel;
    private VerticalIconTextButton callButton;
    private VerticalIconTextButton mapButton;
    private ProviderImageView providerImageView;
    /**
     * The most recently accepted view model. The click handlers and the image listener read it
     * through target.viewModel, so they use whatever model was set last. It is null until
     * setViewModel receives a ProviderDepartmentViewModel.
     */
    private ProviderDepartmentViewModel viewModel;

    @Keep
    public ProviderDepartmentView(Context context) {
        super(context);

        initViews();
    }

    public ProviderDepartmentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public ProviderDepartmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    /**
     * Inflates the layout into this view and caches each widget. Every listener below writes to
     * these cached references, so every constructor runs this before setViewModel can be called.
     */
    private void initViews() {
        inflate(getContext(), R.layout.wp_provider_department_view, this);

        rootFrame = findViewById(R.id.wp_root);
        cardView = findViewById(R.id.wp_card_view);
        providerNameLabel = findViewById(R.id.wp_provider_name_label);
        providerTypeLabel = findViewById(R.id.wp_provider_type_label);
        departmentNameLabel = findViewById(R.id.wp_department_name_label);
        arrivalLocationLabel = findViewById(R.id.wp_arrival_location_label);
        departmentAddressLabel = findViewById(R.id.wp_department_address_label);
        arrivalInstructionsLabel = findViewById(R.id.wp_arrival_instructions_label);
        departmentPhoneLabel = findViewById(R.id.wp_department_phone_label);
        providerImageView = findViewById(R.id.wp_provider_image_view);
        callButton = findViewById(R.id.wp_call_button);
        mapButton = findViewById(R.id.wp_map_button);
    }

    @Override
    public void setViewModel(AppointmentDetailItem item) {
        // Other item types return before the field is changed or any bindings are touched.
        if (!(item instanceof ProviderDepartmentViewModel)) {
            return;
        }
        final ProviderDepartmentViewModel viewModel = (ProviderDepartmentViewModel) item;
        // Stored before unbinding and subscribing, so listeners that read target.viewModel see
        // this model.
        this.viewModel = viewModel;
        PEBindingManager.unbind(this);
        viewModel.providerName.subscribe(this, new IPEChangeEventListener<ProviderDepartmentView, TextProvider>() {
            @Override
            public void onChange(ProviderDepartmentView target, TextProvider oldValue, TextProvider newValue) {
                updateProviderName(target, oldValue, newValue);
            }

            @SuppressWarnings("UnusedParameters")
            public void updateProviderName(ProviderDepartmentView target, TextProvider oldValue, TextProvider newValue) {
                // Each text listener resolves its TextProvider against this view's context and
                // passes null on to CurrencyFormatter.setText when the value is null.
                CurrencyFormatter.setText(providerNameLabel, newValue == null ? null : newValue.getText(getContext()));
            }
        });
        viewModel.admittingProviderNote.subscribe(this, new IPEChangeEventListener<ProviderDepartmentView, TextProvider>() {
            @Override
            public void onChange(ProviderDepartmentView target, TextProvider oldValue, TextProvider newValue) {
                updateProviderType(target, oldValue, newValue);
            }

            @SuppressWarnings("UnusedParameters")
            public void updateProviderType(ProviderDepartmentView target, TextProvider oldValue, TextProvider newValue) {
                // The admittingProviderNote property fills the provider type label.
                CurrencyFormatter.setText(providerTypeLabel, newValue == null ? null : newValue.getText(getContext()));
            }
        });
        viewModel.departmentName.subscribe(this, new IPEChangeEventListener<ProviderDepartmentView, TextProvider>() {
            @Override
            public void onChange(ProviderDepartmentView target, TextProvider oldValue, TextProvider newValue) {
                updateDepartmentName(target, oldValue, newValue);
            }

            @SuppressWarnings("UnusedParameters")
            public void updateDepartmentName(ProviderDepartmentView target, TextProvider oldValue, TextProvider newValue) {
                CurrencyFormatter.setText(departmentNameLabel, newValue == null ? null : newValue.getText(getContext()));
            }
        });
        // The location text (the department or provider address) feeds the address label.
        viewModel.arrivalLocation.subscribe(this, new IPEChangeEventListener<ProviderDepartmentView, TextProvider>() {
            @Override
            public void onChange(ProviderDepartmentView target, TextProvider oldValue, TextProvider newValue) {
                updateArrivalLocation(target, oldValue, newValue);
            }

            @SuppressWarnings("UnusedParameters")
            public void updateArrivalLocation(ProviderDepartmentView target, TextProvider oldValue, TextProvider newValue) {
                // arrivalLocation fills its own label; the address label is filled by locationText
                // below.
                CurrencyFormatter.setText(arrivalLocationLabel, newValue == null ? null : newValue.getText(getContext()));
            }
        });
        viewModel.locationText.subscribe(this, new IPEChangeEventListener<ProviderDepartmentView, TextProvider>() {
            @Override
            public void onChange(ProviderDepartmentView target, TextProvider oldValue, TextProvider newValue) {
                updateDepartmentAddress(target, oldValue, newValue);
            }

            @SuppressWarnings("UnusedParameters")
            public void updateDepartmentAddress(ProviderDepartmentView target, TextProvider oldValue, TextProvider newValue) {
                // locationText fills departmentAddressLabel, the label whose accessibility flag
                // the directions listener toggles.
                CurrencyFormatter.setText(departmentAddressLabel, newValue == null ? null : newValue.getText(getContext()));
            }
        });
        viewModel.arrivalInstructions.subscribe(this, new IPEChangeEventListener<ProviderDepartmentView, TextProvider>() {
            @Override
            public void onChange(ProviderDepartmentView target, TextProvider oldValue, TextProvider newValue) {
                updateArrivalInstructions(target, oldValue, newValue);
            }

            @SuppressWarnings("UnusedParameters")
            public void updateArrivalInstructions(ProviderDepartmentView target, TextProvider oldValue, TextProvider newValue) {
                CurrencyFormatter.setText(arrivalInstructionsLabel, newValue == null ? null : newValue.getText(getContext()));
            }
        });
        viewModel.phoneText.subscribe(this, new IPEChangeEventListener<ProviderDepartmentView, TextProvider>() {
            @Override
            public void onChange(ProviderDepartmentView target, TextProvider oldValue, TextProvider newValue) {
                updateDepartmentPhone(target, oldValue, newValue);
            }

            @SuppressWarnings("UnusedParameters")
            public void updateDepartmentPhone(ProviderDepartmentView target, TextProvider oldValue, TextProvider newValue) {
                CurrencyFormatter.setText(departmentPhoneLabel, newValue == null ? null : newValue.getText(getContext()));
            }
        });
        viewModel.callButtonIcon.subscribe(this, new IPEChangeEventListener<ProviderDepartmentView, IconLabel>() {
            @Override
            public void onChange(ProviderDepartmentView target, IconLabel oldValue, IconLabel newValue) {
                updateCallButton(target, oldValue, newValue);
            }

            @SuppressWarnings("UnusedParameters")
            public void updateCallButton(final ProviderDepartmentView target, IconLabel oldValue, IconLabel newValue) {
                // A null icon means there is no call action: the click listener is removed, the
                // button is hidden, and the phone label goes back to automatic accessibility.
                if (newValue == null) {
                    callButton.setOnClickListener(null);
                    callButton.setVisibility(GONE);
                    departmentPhoneLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                } else {
                    callButton.setVisibility(VISIBLE);
                    callButton.setViewModel(newValue);
                    // While the call button is visible, the phone label is excluded from
                    // accessibility, so the button is the element that is announced.
                    departmentPhoneLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                    callButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The handler reads target.viewModel at click time and does nothing if
                            // it is null. A model accepted later therefore receives the clicks
                            // without the listener being rebuilt.
                            if (target.viewModel != null) {
                                target.viewModel.onCallClicked(target.getContext());
                            }
                        }
                    });
                }
            }
        });
        viewModel.callButtonText.subscribe(this, new IPEChangeEventListener<ProviderDepartmentView, TextProvider>() {
            @Override
            public void onChange(ProviderDepartmentView target, TextProvider oldValue, TextProvider newValue) {
                updateCallButtonDescription(target, oldValue, newValue);
            }

            @SuppressWarnings("UnusedParameters")
            public void updateCallButtonDescription(ProviderDepartmentView target, TextProvider oldValue, TextProvider newValue) {
                // The call button's spoken description comes from a property separate from its
                // icon, so it can change without running updateCallButton again.
                callButton.setContentDescription(newValue == null ? null : newValue.getText(getContext()));
            }
        });
        viewModel.directionsButton.subscribe(this, new IPEChangeEventListener<ProviderDepartmentView, IconLabel>() {
            @Override
            public void onChange(ProviderDepartmentView target, IconLabel oldValue, IconLabel newValue) {
                updateMapButton(target, oldValue, newValue);
            }

            @SuppressWarnings("UnusedParameters")
            public void updateMapButton(final ProviderDepartmentView target, IconLabel oldValue, IconLabel newValue) {
                // Works like the call button: a null icon hides the map button, drops its listener
                // and restores automatic accessibility on the address label.
                if (newValue == null) {
                    mapButton.setVisibility(GONE);
                    mapButton.setOnClickListener(null);
                    departmentAddressLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                } else {
                    mapButton.setVisibility(VISIBLE);
                    mapButton.setViewModel(newValue);
                    departmentAddressLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                    mapButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (target.viewModel != null) {
                                // Uses the same click-time lookup as the call button, so a null
                                // model makes the click a no-op.
                                target.viewModel.onDirectionsClicked(target.getContext());
                            }
                        }
                    });
                }
            }
        });
        viewModel.directionsButtonText.subscribe(this, new IPEChangeEventListener<ProviderDepartmentView, TextProvider>() {
            @Override
            public void onChange(ProviderDepartmentView target, TextProvider oldValue, TextProvider newValue) {
                updateMapButtonDescription(target, oldValue, newValue);
            }

            @SuppressWarnings("UnusedParameters")
            public void updateMapButtonDescription(ProviderDepartmentView target, TextProvider oldValue, TextProvider newValue) {
                mapButton.setContentDescription(newValue == null ? null : newValue.getText(getContext()));
            }
        });
        viewModel.providerImage.subscribe(this, new IPEChangeEventListener<ProviderDepartmentView, ProviderImage>() {
            @Override
            public void onChange(ProviderDepartmentView target, ProviderImage oldValue, ProviderImage newValue) {
                updateProviderImage(target, oldValue, newValue);
            }

            public void updateProviderImage(ProviderDepartmentView target, ProviderImage oldValue, ProviderImage newValue) {
                if (newValue == null) {
                    providerImageView.setVisibility(GONE);
                } else {
                    providerImageView.setVisibility(VISIBLE);
                    // The name comes from the current value of providerName at the moment the
                    // image changes; a later name change does not reload the image through this
                    // listener. A missing model, provider or text becomes an empty string, so
                    // loadImage gets a non-null name on this path.
                    TextProvider textProvider = target.viewModel == null ? null : target.viewModel.providerName.getValue();
                    String name = textProvider == null ? null : textProvider.getText(getContext());
                    name = name == null ? "" : name;
                    providerImageView.loadImage(newValue, name);
                }
            }
        });
    }

    /**
     * Removes the elevation of the card view.
     */
    @SuppressWarnings("WeakerAccess")
    public void resetElevation() {
        // Setting elevation to 0 flattens the card, and nothing in this class restores it.
        cardView.setElevation(0);
    }

    /**
     * Removes any padding around this view.
     */
    @SuppressWarnings("WeakerAccess")
    public void resetPadding() {
        // Zeroes the root frame's padding on all four sides; nothing here restores the earlier
        // values.
        rootFrame.setPadding(0, 0, 0, 0);
    }
}
