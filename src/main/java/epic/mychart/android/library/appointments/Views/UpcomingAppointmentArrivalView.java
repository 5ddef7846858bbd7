/*
 * Shows the check-in status card of an upcoming appointment: title, body, background color, status
 * icon and an optional action button. setViewModel accepts only a CheckInStatus. It subscribes
 * this view to each of the model's observable properties, and each listener updates exactly one
 * widget when its value changes. The action button forwards clicks to whichever model is held in
 * the viewModel field at that moment.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentDetailItem;
import epic.mychart.android.library.appointments.viewmodels.CheckInStatus;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.utilities.CurrencyFormatter;

/**
 * View that shows the check-in status of an upcoming appointment.
 */
public class UpcomingAppointmentArrivalView extends FrameLayout implements VideoVisitBindable
{
    /**
     * Kept so that the action button's click listener reaches the currently bound status; the
     * listener returns early while this is null.
     */
    private CheckInStatus viewModel;

    private LinearLayout summaryContainer;
    private TextView titleLabel;
    private TextView bodyLabel;
    private Button actionButton;
    private ImageView statusIconView;

    @Keep
    public UpcomingAppointmentArrivalView(Context context)
    {
        super(context);
        initViews();
    }

    public UpcomingAppointmentArrivalView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    public UpcomingAppointmentArrivalView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews()
    {
        // Inflates the layout into this frame and caches the widgets that the subscriptions in
        // setViewModel update.
        inflate(getContext(), R.layout.wp_upcoming_appt_arrival_view, this);
        summaryContainer = findViewById(R.id.wp_check_in_status_root_linearlayout);
        titleLabel = findViewById(R.id.wp_check_in_status_title);
        bodyLabel = findViewById(R.id.wp_check_in_status_body);
        actionButton = findViewById(R.id.wp_check_in_status_action_button);
        statusIconView = findViewById(R.id.wp_check_in_status_icon);
    }


    /**
     * Binds a view model to this view.
     *
     * @param viewModel The view model to bind; ignored unless it is a {@link CheckInStatus}.
     */
    @Override
    public void setViewModel(final AppointmentDetailItem viewModel)
    {
        // A null argument also fails the instanceof test, so null and other item types return
        // before anything changes and the previous binding stays in place.
        if (!(viewModel instanceof CheckInStatus))
        {
            return;
        }

        this.viewModel = (CheckInStatus) viewModel;
        // Called after the new model is stored and before the subscribe calls below, so whatever
        // it clears for this view cannot include the subscriptions made here.
        PEBindingManager.unbind(this);

        this.viewModel.title.subscribe(this, new IPEChangeEventListener<UpcomingAppointmentArrivalView, TextProvider>()
        {
            @Override
            public void onChange(UpcomingAppointmentArrivalView upcomingAppointmentArrivalView,
                    TextProvider oldValue, TextProvider newValue)
            {
                // A null provider is passed on as null text instead of being dereferenced; the
                // label is updated through setTextOrHide in either case.
                CurrencyFormatter.setTextOrHide(titleLabel, newValue == null ? null : newValue.getText(getContext()));
            }
        });


        this.viewModel.body.subscribe(this, new IPEChangeEventListener<UpcomingAppointmentArrivalView, TextProvider>()
        {
            @Override
            public void onChange(UpcomingAppointmentArrivalView upcomingAppointmentArrivalView,
                    TextProvider oldValue, TextProvider newValue)
            {
                CurrencyFormatter.setTextOrHide(bodyLabel, newValue == null ? null : newValue.getText(getContext()));
            }
        });


        this.viewModel.backgroundColor.subscribe(this, new IPEChangeEventListener<UpcomingAppointmentArrivalView, Integer>()
        {
            @Override
            public void onChange(UpcomingAppointmentArrivalView upcomingAppointmentArrivalView,
                    Integer oldValue, Integer newValue)
            {
                // The color is applied only when the container's background is a GradientDrawable.
                // Any other background, or a null color, leaves the current color unchanged.
                Drawable drawable = summaryContainer.getBackground();
                if (drawable instanceof GradientDrawable)
                {
                    GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                    if (newValue != null)
                    {
                        gradientDrawable.setColor(newValue);
                    }
                }
            }
        });


        this.viewModel.iconResource.subscribe(this, new IPEChangeEventListener<UpcomingAppointmentArrivalView, Integer>()
        {
            @Override
            public void onChange(UpcomingAppointmentArrivalView upcomingAppointmentArrivalView,
                    Integer oldValue, Integer newValue)
            {
                // A null resource id leaves the previously shown icon in place instead of clearing
                // it.
                if (newValue != null)
                {
                    statusIconView.setImageResource(newValue);
                }
            }
        });

        this.viewModel.visible.subscribe(this, new IPEChangeEventListener<UpcomingAppointmentArrivalView, Boolean>()
        {
            @Override public void onChange(UpcomingAppointmentArrivalView upcomingAppointmentArrivalView, Boolean oldValue, Boolean newValue)
            {
                // A null value is treated as false and hides the button. Each true value installs
                // a fresh click listener that replaces any earlier one.
                if (newValue != null && newValue)
                {
                    actionButton.setVisibility(VISIBLE);
                    actionButton.setOnClickListener(new OnClickListener()
                    {
                        @Override public void onClick(View v)
                        {
                            if (UpcomingAppointmentArrivalView.this.viewModel == null)
                            {
                                return;
                            }

                            UpcomingAppointmentArrivalView.this.viewModel.onActionClicked();
                        }
                    });
                }
                else
                {
                    actionButton.setVisibility(GONE);
                }
            }
        });

        this.viewModel.actionLabel.subscribe(this, new IPEChangeEventListener<UpcomingAppointmentArrivalView, TextProvider>()
        {
            @Override public void onChange(UpcomingAppointmentArrivalView upcomingAppointmentArrivalView, TextProvider oldValue, TextProvider newValue)
            {
                // A null label leaves the button's existing text untouched.
                if (newValue != null)
                {
                    actionButton.setText(newValue.getText(getContext()));
                }
            }
        });
    }
}
