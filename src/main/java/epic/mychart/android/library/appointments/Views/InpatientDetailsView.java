/*
 * Shows an inpatient appointment's location name, arrival location, address, arrival instructions
 * and phone number, plus call, directions and calendar buttons, all driven by observable
 * properties of a FutureAppointmentActionsViewModel. The constructors inflate the layout and look
 * up the child views once. setViewModel then stores the view model and subscribes one listener per
 * property, each listener updating the child views for its property through the sender it is
 * handed. Button clicks read the stored viewModel field at click time, so they act on the most
 * recently bound model. Both the address text and the directions button feed
 * updateAddressContainerVisibility, which shows or hides the block that holds them.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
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
import epic.mychart.android.library.appointments.viewmodels.FutureAppointmentActionsViewModel;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.shared.Views.VerticalIconTextButton;
import epic.mychart.android.library.shared.picker.IconLabel;
import epic.mychart.android.library.utilities.CurrencyFormatter;

/**
 * Shows the location, arrival details and action buttons of an inpatient appointment.
 */
public class InpatientDetailsView extends FrameLayout implements VideoVisitBindable{
    /**
     * Wraps the address label and map button; its visibility is derived from theirs in
     * updateAddressContainerVisibility.
     */
    private LinearLayout addressContainer;
    private TextView locationNameLabel;
    private TextView arrivalLocationLabel;
    private VerticalIconTextButton calendarButton;
    private TextView addressLabel;
    private TextView arrivalInstructionsLabel;
    private TextView phoneLabel;
    private VerticalIconTextButton callButton;
    private VerticalIconTextButton mapButton;

    /**
     * Set only by setViewModel and read by the three button click listeners; it stays null until a
     * FutureAppointmentActionsViewModel is bound, and clicks before then do nothing.
     */
    @Nullable
    private FutureAppointmentActionsViewModel viewModel;

    @Keep
    public InpatientDetailsView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public InpatientDetailsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public InpatientDetailsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }


    private void initViews() {
        // Passing this as the root attaches the inflated layout directly to this FrameLayout, so
        // the findViewById calls below search that layout.
        inflate(getContext(), R.layout.wp_apt_future_appointment_inpatient_location, this);

        locationNameLabel = (TextView) findViewById(R.id.wp_location_name_label);
        arrivalLocationLabel = (TextView) findViewById(R.id.wp_futureappointment_arrivallocation);
        addressLabel = (TextView) findViewById(R.id.wp_location_address_label);
        arrivalInstructionsLabel = (TextView) findViewById(R.id.wp_arrival_instructions_label);
        phoneLabel = (TextView) findViewById(R.id.wp_location_phone_label);
        mapButton = (VerticalIconTextButton) findViewById(R.id.wp_map_button);
        calendarButton = (VerticalIconTextButton) findViewById(R.id.wp_calendar_button);
        callButton = (VerticalIconTextButton) findViewById(R.id.wp_call_button);
        addressContainer = (LinearLayout) findViewById(R.id.wp_address_information_container);
    }

    @Override
    public void setViewModel(@NonNull AppointmentDetailItem item) {
        // Items of any other type are ignored, leaving the previous view model and its
        // subscriptions in place.
        if(!(item instanceof FutureAppointmentActionsViewModel)) {
            return;
        }

        final FutureAppointmentActionsViewModel futureViewModel = (FutureAppointmentActionsViewModel) item;
        // Save the view model in a persistent variable
        this.viewModel = futureViewModel;

        // Each subscription below is registered with this view as its owner, so the binding
        // manager is told to drop what was bound to this view before the new model's listeners are
        // added.
        PEBindingManager.unbind(this);
        // Each listener casts sender back to this class and reaches the child views through it
        // rather than through the enclosing instance; oldVal is passed along but never used.
        futureViewModel.locationName.subscribe(this, new IPEChangeEventListener() {
            @Override
            public void onChange(Object sender, Object oldVal, Object newVal) {
                setLocationName((InpatientDetailsView)sender, (TextProvider)oldVal, (TextProvider)newVal);
            }

            public void setLocationName(@NonNull InpatientDetailsView view, @Nullable  TextProvider oldVal, @Nullable TextProvider newVal) {
                // A null TextProvider gives null text; otherwise the text is resolved against the
                // view's Context at the time of the change.
                CurrencyFormatter.setText(view.locationNameLabel, newVal == null ? null : newVal.getText(view.getContext()));
            }
        });
        futureViewModel.locationDetail.subscribe(this, new IPEChangeEventListener() {
            @Override
            public void onChange(Object sender, Object oldVal, Object newVal) {
                setLocationDetail((InpatientDetailsView)sender, (TextProvider) oldVal, (TextProvider) newVal);
            }

            public void setLocationDetail(@NonNull InpatientDetailsView view, @Nullable  TextProvider oldVal, @Nullable TextProvider newVal) {
                CurrencyFormatter.setText(view.arrivalLocationLabel, newVal == null ? null : newVal.getText(view.getContext()));
            }
        });
        futureViewModel.locationAddress.subscribe(this, new IPEChangeEventListener() {
            @Override
            public void onChange(Object sender, Object oldVal, Object newVal) {
                setLocationAddress((InpatientDetailsView)sender, (TextProvider) oldVal, (TextProvider) newVal);
            }

            public void setLocationAddress(@NonNull InpatientDetailsView view, @Nullable  TextProvider oldVal, @Nullable TextProvider newVal) {
                CurrencyFormatter.setText(view.addressLabel, newVal == null ? null : newVal.getText(view.getContext()));
                // This class never changes the address label's visibility itself, so the container
                // check reads whatever state the label is in after its text has been set.
                view.updateAddressContainerVisibility();
            }
        });
        futureViewModel.locationExtra.subscribe(this, new IPEChangeEventListener() {
            @Override
            public void onChange(Object sender, Object oldVal, Object newVal) {
                setLocationExtra((InpatientDetailsView)sender, (TextProvider) oldVal, (TextProvider) newVal);
            }

            public void setLocationExtra(@NonNull InpatientDetailsView view, @Nullable  TextProvider oldVal, @Nullable TextProvider newVal) {
                CurrencyFormatter.setText(view.arrivalInstructionsLabel, newVal == null ? null : newVal.getText(view.getContext()));
            }
        });
        futureViewModel.phoneNumber.subscribe(this, new IPEChangeEventListener() {
            @Override
            public void onChange(Object sender, Object oldVal, Object newVal) {
                setPhoneNumber((InpatientDetailsView)sender, (TextProvider) oldVal, (TextProvider) newVal);
            }

            public void setPhoneNumber(@NonNull InpatientDetailsView view, @Nullable  TextProvider oldVal, @Nullable TextProvider newVal) {
                CurrencyFormatter.setText(view.phoneLabel, newVal == null ? null : newVal.getText(view.getContext()));
            }
        });

        futureViewModel.callButton.subscribe(this, new IPEChangeEventListener() {
            @Override
            public void onChange(Object sender, Object oldVal, Object newVal) {
                setCallButton((InpatientDetailsView)sender, (IconLabel) oldVal, (IconLabel) newVal);
            }

            public void setCallButton(@NonNull final InpatientDetailsView view, @Nullable  IconLabel oldVal, @Nullable IconLabel newVal) {
                // A null IconLabel removes the call button, dropping its click listener too, and
                // gives the phone label back its default accessibility handling.
                if(newVal == null) {
                    view.callButton.setOnClickListener(null);
                    view.callButton.setVisibility(View.GONE);

                    // For Accessibility
                    view.phoneLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                }
                else {
                    // While the button is shown, the phone label is marked not important for
                    // accessibility, leaving the call button, whose description comes from
                    // callLabel, as the element announced.
                    view.callButton.setVisibility(View.VISIBLE);
                    view.callButton.setViewModel(newVal);

                    // For Accessibility
                    view.phoneLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

                    view.callButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The view model is looked up when clicked, not captured here, so a
                            // later setViewModel redirects the click; a null field makes the click
                            // a no-op.
                            if (view.viewModel != null) {
                                view.viewModel.onCallClicked(view.getContext());
                            }
                        }
                    });
                }
            }
        });
        futureViewModel.callLabel.subscribe(this, new IPEChangeEventListener() {
            @Override
            public void onChange(Object sender, Object oldVal, Object newVal) {
                setCallLabel((InpatientDetailsView)sender, (TextProvider) oldVal, (TextProvider) newVal);
            }

            public void setCallLabel(@NonNull InpatientDetailsView view, @Nullable  TextProvider oldVal, @Nullable TextProvider newVal) {
                // Only the content description changes; the visible button content comes from the
                // IconLabel set in the callButton listener.
                view.callButton.setContentDescription(newVal == null ? null : newVal.getText(view.getContext()));
            }
        });
        futureViewModel.directionsButton.subscribe(this, new IPEChangeEventListener() {
            @Override
            public void onChange(Object sender, Object oldVal, Object newVal) {
                setDirectionsButton((InpatientDetailsView)sender, (IconLabel) oldVal, (IconLabel) newVal);
            }

            public void setDirectionsButton(@NonNull InpatientDetailsView view, @Nullable  IconLabel oldVal, @Nullable IconLabel newVal) {
                if(newVal == null) {
                    // Same pattern as the call button: null hides the button and removes its
                    // listener, a value shows it, binds the IconLabel and routes clicks to
                    // openDirections.
                    view.mapButton.setVisibility(GONE);
                    view.mapButton.setOnClickListener(null);
                }
                else {
                    view.mapButton.setVisibility(VISIBLE);
                    view.mapButton.setViewModel(newVal);

                    view.mapButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(view.viewModel != null) {
                                view.viewModel.openDirections(view.getContext());
                            }
                        }
                    });
                }

                // Runs in both branches because showing or hiding the map button can change
                // whether the address container should be visible.
                view.updateAddressContainerVisibility();
            }
        });
        futureViewModel.directionsLabel.subscribe(this, new IPEChangeEventListener() {
            @Override
            public void onChange(Object sender, Object oldVal, Object newVal) {
                setDirectionsLabel((InpatientDetailsView)sender, (TextProvider) oldVal, (TextProvider) newVal);
            }

            public void setDirectionsLabel(@NonNull InpatientDetailsView view, @Nullable  TextProvider oldVal, @Nullable TextProvider newVal) {
                // Screen-reader text for the map button, kept separate from the IconLabel it
                // displays.
                view.mapButton.setContentDescription(newVal == null ? null : newVal.getText(view.getContext()));
            }
        });

        futureViewModel.calendarButton.subscribe(this, new IPEChangeEventListener() {
            @Override
            public void onChange(Object sender, Object oldVal, Object newVal) {
                setCalendarButton((InpatientDetailsView)sender, (IconLabel) oldVal, (IconLabel) newVal);
            }

            public void setCalendarButton(@NonNull InpatientDetailsView view, @Nullable  IconLabel oldVal, @Nullable IconLabel newVal) {
                // A null IconLabel hides the calendar button and detaches its listener; otherwise
                // clicks call addToCalendar on the current view model, which takes no Context
                // unlike the other two actions.
                if(newVal == null) {
                    view.calendarButton.setVisibility(GONE);
                    view.calendarButton.setOnClickListener(null);
                }
                else {
                    // Add to the calendar when the button is clicked
                    view.calendarButton.setVisibility(VISIBLE);
                    view.calendarButton.setViewModel(newVal);

                    view.calendarButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (view.viewModel != null) {
                                view.viewModel.addToCalendar();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Hides the address container when both the address label and the map button are hidden.
     */
    private void updateAddressContainerVisibility() {
        // The container stays visible while either child is VISIBLE; for example map GONE with
        // address VISIBLE keeps it, while both GONE or INVISIBLE hides it with GONE so it takes no
        // space.
        if(mapButton.getVisibility() == VISIBLE || addressLabel.getVisibility() == VISIBLE) {
            addressContainer.setVisibility(VISIBLE);
        }
        else {
            addressContainer.setVisibility(GONE);
        }
    }
}
