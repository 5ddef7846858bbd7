/*
 * Builds one upcoming-appointment cell from an AppointmentDetailsPresenter: date, provider photo,
 * three groups of labels, a row of status icons, eCheck-in and cancel buttons, and a click on the
 * whole cell. A nested UpcomingAppointmentArrivalView shows the check-in status, driven by the
 * presenter's detailsObservable. While the cell is attached to a window, a local broadcast
 * receiver rebuilds only the icon row when the monitoring status changes. The viewModel field is
 * the shared state that the receiver and every click listener read at the time they run.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentDetailsPresenter;
import epic.mychart.android.library.appointments.viewmodels.CheckInStatus;
import epic.mychart.android.library.appointments.viewmodels.SectionItem;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.images.ProviderImage;
import epic.mychart.android.library.shared.Views.DateView;
import epic.mychart.android.library.shared.Views.HorizontalIconTextButton;
import epic.mychart.android.library.shared.picker.DateViewModel;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.Date;

public class UpcomingAppointmentItemView extends FrameLayout implements VisitGuideItemBindable
{
    /**
     * Replaced on each successful bind. The receiver and the click handlers read it when they run,
     * and skip their work while it is null.
     */
    private AppointmentDetailsPresenter viewModel;

    private LinearLayout arrivalGroup;
    private DateView dateView;
    private ProviderImageView providerImage;
    private TextView visitTitleLabel;
    private TextView startDateLabel;
    private LinearLayout middleLabelGroup;
    private TextView startTimeLabel;
    private TextView arrivalTimeLabel;
    private TextView durationLabel;
    private TextView upcomingProceduresLabel;
    private TextView providerLabel;
    private TextView departmentLabel;
    private TextView locationLabel;
    private TextView arrivalLocationLabel;
    private TextView departmentAddressLabel;
    private LinearLayout appointmentIconLayout;
    private ImageView evisitIconView;
    private LinearLayout bottomButtonsContainer;
    private HorizontalIconTextButton cancelButton;
    private HorizontalIconTextButton echeckinButton;
    private View cancelButtonSeparator;
    private View echeckinButtonSeparator;

    /**
     * Check-in status view shown inside the arrival group.
     */
    private UpcomingAppointmentArrivalView arrivalView;

    @Keep
    public UpcomingAppointmentItemView(Context context)
    {
        super(context);
        initViews();
    }

    public UpcomingAppointmentItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    public UpcomingAppointmentItemView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews()
    {
        // Because a root is passed, inflate returns this view itself, so the lookups below search
        // the children that were just inflated.
        View rootView = inflate(getContext(), R.layout.wp_appointment_list_upcoming_item_view, this);
        arrivalGroup = rootView.findViewById(R.id.wp_user_initiated_arrival_group);
        dateView = rootView.findViewById(R.id.wp_upcoming_appointment_item_date_view);
        providerImage = rootView.findViewById(R.id.wp_provider_image);
        visitTitleLabel = rootView.findViewById(R.id.wp_appointment_visit_title);
        startDateLabel = rootView.findViewById(R.id.wp_appointment_start_date_label);
        startTimeLabel = rootView.findViewById(R.id.wp_appointment_start_time_label);
        middleLabelGroup = rootView.findViewById(R.id.wp_middle_label_group);
        arrivalTimeLabel = rootView.findViewById(R.id.wp_appointment_arrival_time_label);
        durationLabel = rootView.findViewById(R.id.wp_appointment_duration_label);
        upcomingProceduresLabel = rootView.findViewById(R.id.wp_appointment_number_upcoming_procedures);
        providerLabel = rootView.findViewById(R.id.wp_provider_label);
        departmentLabel = rootView.findViewById(R.id.wp_department_label);
        locationLabel = rootView.findViewById(R.id.wp_location_label);
        arrivalLocationLabel = rootView.findViewById(R.id.wp_appointment_arrival_location_label);
        appointmentIconLayout = rootView.findViewById(R.id.wp_appointment_icon_linear_layout);
        bottomButtonsContainer = rootView.findViewById(R.id.wp_bottom_buttons_container);
        cancelButton = rootView.findViewById(R.id.wp_appointment_cancel_icon_text_button);
        echeckinButton = rootView.findViewById(R.id.wp_appointment_echeckin_icon_text_button);
        departmentAddressLabel = rootView.findViewById(R.id.wp_appointment_department_address_label);
        cancelButtonSeparator = rootView.findViewById(R.id.wp_cancel_button_top_separator);
        echeckinButtonSeparator = rootView.findViewById(R.id.wp_echeckin_button_top_separator);
        evisitIconView  = rootView.findViewById(R.id.wp_upcoming_appointment_item_evisit_icon);

        // Created in code once per cell and reused across binds. It spans the group's full width
        // and wraps its own height.
        arrivalView = new UpcomingAppointmentArrivalView(getContext());
        arrivalView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        arrivalGroup.addView(arrivalView);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Registered on attach and removed on detach, so broadcasts reach the cell only while it
        // is on screen. The filter matches a single action string, the same one handled in
        // statusChangeReceiver.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(statusChangeReceiver,
                new IntentFilter("epic.mychart.android.library.AppointmentLocationManager.BROADCAST_HELLO_PATIENT_APPOINTMENT_MONITORING_STATUS_CHANGED"));
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // The receiver is unregistered here. It is registered in onAttachedToWindow.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(statusChangeReceiver);
    }

    /**
     * Binds all the data from a given view model to this view.
     *
     * @param upcomingAppointmentItem The view model to bind.
     */
    @Override
    public void setViewModel(SectionItem upcomingAppointmentItem)
    {
        // Null or any non-presenter item returns early and leaves the previous binding in place.
        if (!(upcomingAppointmentItem instanceof AppointmentDetailsPresenter))
        {
            return;
        }

        viewModel = (AppointmentDetailsPresenter) upcomingAppointmentItem;
        // Captured for the observable listener below. A subscription made during an earlier bind
        // can still fire, and comparing against this captured presenter drops those updates so
        // they cannot overwrite the arrival group of a newly bound presenter.
        final AppointmentDetailsPresenter boundViewModel = viewModel;
        final Context context = getContext();

        viewModel.detailsObservable.subscribe(this, new IPEChangeEventListener<UpcomingAppointmentItemView, CheckInStatus>()
        {
            @Override
            public void onChange(UpcomingAppointmentItemView upcomingAppointmentItemView, CheckInStatus oldValue, CheckInStatus newValue)
            {
                if (upcomingAppointmentItemView.viewModel != boundViewModel)
                {
                    return;
                }
                // A null status hides the whole arrival group. A non-null status shows the group
                // and is passed to the nested arrival view.
                if (newValue != null)
                {
                    arrivalGroup.setVisibility(View.VISIBLE);
                    arrivalView.setViewModel(newValue);
                }
                else
                {
                    arrivalGroup.setVisibility(View.GONE);
                }
            }
        });

        DateViewModel dateTime = viewModel.getDateTime();
        // Without a date, the DateView still receives a placeholder model built from the current
        // date and is made INVISIBLE rather than GONE, so it keeps the space it takes up in the
        // layout.
        if(dateTime == null)
        {
            dateView.setViewModel(new DateViewModel(new Date(), null));
            dateView.setVisibility(INVISIBLE);
        }
        else
        {
            dateView.setVisibility(VISIBLE);
            dateView.setViewModel(dateTime);
        }

        // Fetched once and used three times: for the provider image, for the middle-group
        // visibility check and for the provider label.
        String providerName = viewModel.getProviderName(context);
        ProviderImage providerImageModel = viewModel.getProviderImage();
        if (providerImageModel != null)
        {
            providerImage.loadImage(providerImageModel, providerName);
            providerImage.setVisibility(VISIBLE);
        }
        else
        {
            providerImage.setVisibility(GONE);
        }

        CurrencyFormatter.setTextOrHide(visitTitleLabel, viewModel.getVisitTypeText(context));
        CurrencyFormatter.setTextOrHide(startDateLabel, viewModel.getPrimaryText(context));
        // Styling runs after the texts are set so that it sees each label's resulting visibility.
        // For example, if the visit title is hidden, the start date label becomes the Title3
        // headline.
        setLabelGroupStyling(new TextView[]{ visitTitleLabel, startDateLabel });

        CurrencyFormatter.setTextOrHide(arrivalTimeLabel, viewModel.getTertiaryText(context));
        CurrencyFormatter.setTextOrHide(startTimeLabel, viewModel.getSecondaryText(context));
        CurrencyFormatter.setTextOrHide(upcomingProceduresLabel, viewModel.getUpcomingProceduresText(context));
        CurrencyFormatter.setTextOrHide(durationLabel, viewModel.getVisitInfoText(context));
        setLabelGroupStyling(new TextView[]{ arrivalTimeLabel, startTimeLabel, upcomingProceduresLabel, durationLabel });

        setLabelGroupStyling(new TextView[]{ arrivalTimeLabel, startTimeLabel, upcomingProceduresLabel, durationLabel });
        // The middle group is hidden only when all four of its labels are not visible and the
        // provider name is empty. For example, a hidden label set with the name "Dr. A" keeps the
        // group visible.
        if (!hasVisibleLabel(new TextView[]{ arrivalTimeLabel, startTimeLabel, upcomingProceduresLabel, durationLabel }) &&
            TextHelper.isNullOrEmpty(providerName))
        {
            middleLabelGroup.setVisibility(GONE);
        }
        else
        {
            middleLabelGroup.setVisibility(VISIBLE);
        }

        CurrencyFormatter.setTextOrHide(providerLabel, providerName);
        CurrencyFormatter.setTextOrHide(departmentLabel, viewModel.getLocationText(context));
        CurrencyFormatter.setTextOrHide(locationLabel, viewModel.getLocationName(context));
        CurrencyFormatter.setTextOrHide(arrivalLocationLabel, viewModel.getAddressText(context));
        CurrencyFormatter.setTextOrHide(departmentAddressLabel, viewModel.getDirectionsText(context));
        setLabelGroupStyling(new TextView[]{ providerLabel, departmentLabel, locationLabel, arrivalLocationLabel, departmentAddressLabel });

        // The icons are rebuilt on every bind and again on each monitoring-status broadcast, while
        // the buttons are rebuilt only on bind.
        bindIcons(viewModel);
        bindButtons(viewModel);

        // The whole cell is clickable only when the details are enabled. Otherwise clicks are turned
        // off as well as cleared.
        if (viewModel.getDetailsEnabled())
        {
            // Enabling the cell and installing the listener go together so that a recycled cell
            // that was disabled earlier responds again. Clicks go to onViewDetails on whichever
            // presenter is bound at click time.
            setEnabled(true);
            setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (UpcomingAppointmentItemView.this.viewModel == null)
                    {
                        return;
                    }

                    UpcomingAppointmentItemView.this.viewModel.onViewDetails();
                }
            });
        }
        else
        {
            setOnClickListener(null);
            setEnabled(false);
        }
    }

    /**
     * Creates or removes the associated icons based on the current state of the view model.
     *
     * @param viewModel The view model to use to create the appointment icons.
     */
    private void bindIcons(AppointmentDetailsPresenter viewModel)
    {
        // Clearing first makes the method repeatable: without it, every rebind or broadcast would
        // append another copy of each icon.
        appointmentIconLayout.removeAllViews();
        boolean anyIconsVisible = false;

        // At most one of these two drawables is added. getLocationVisible is checked first and
        // wins, and getEhrEnabled is consulted only when it is false.
        if (viewModel.getLocationVisible())
        {
            anyIconsVisible = true;
            addIcon(R.drawable.wp_video_visit_list, false);
        }
        else if (viewModel.getEhrEnabled())
        {
            anyIconsVisible = true;
            addIcon(R.drawable.wp_video_visit_list_disabled, false);
        }

        if (viewModel.getJoinEnabled())
        {
            anyIconsVisible = true;
            addIcon(R.drawable.wp_icon_2d_barcode, false);
        }

        // This is the only icon that gets a click action; it is added through addActionIcon
        // instead of addIcon.
        if (viewModel.getExternalIconVisible())
        {
            anyIconsVisible = true;
            addActionIcon(R.drawable.wp_external_data, R.dimen.wp_external_image_medium_size);
        }

        // This is the only icon added with tinting. Its drawable is started if it is Animatable.
        if (viewModel.isGeofenceAvailable(getContext()))
        {
            anyIconsVisible = true;
            addIcon(R.drawable.wp_icon_geo_monitored_active_animated, true);
        }

        // The row is hidden when no icon was added. The eVisit icon sits outside the row and has
        // its own visibility flag, independent of anyIconsVisible.
        appointmentIconLayout.setVisibility(anyIconsVisible ? VISIBLE : GONE);
        evisitIconView.setVisibility(viewModel.getEVisitIconVisible() ? VISIBLE : GONE);
    }

    /**
     * Adds an icon to the view. Does not bind the icon on click. See {@link #addActionIcon(int, int)}.
     *
     * @param icon The icon to add to the view.
     * @param tintIcon Whether or not to tint the icon with the brand color.
     */
    private void addIcon(int icon, boolean tintIcon)
    {
        // Each icon is a new wrap-content ImageView with zero weight, and its padding is the pixel
        // dimension rounded to an int.
        ImageView iconImageView = new ImageView(getContext());
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        int padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_celliconpadding));

        iconImageView.setLayoutParams(iconParams);
        iconImageView.setImageResource(icon);
        iconImageView.setPadding(padding, padding, padding, padding);

        // Tinting happens before the animation check, so an animated drawable is started after it
        // has been tinted.
        if (tintIcon)
        {
            ViewUtil.tintDrawableWithBrand(iconImageView.getDrawable());
        }

        // Starts an animated drawable if it is not already running.
        if (iconImageView.getDrawable() instanceof Animatable)
        {
            Animatable animatable = (Animatable) iconImageView.getDrawable();
            if (!animatable.isRunning())
            {
                animatable.start();
            }
        }
        appointmentIconLayout.addView(iconImageView);
    }

    /**
     * Adds a clickable icon to the view that opens the organization info. See {@link #addIcon(int, boolean)}.
     *
     * @param icon The icon to add to the view.
     * @param size The dimension resource for the icon's size.
     */
    private void addActionIcon(int icon, int size)
    {
        ImageView iconImageView = new ImageView(getContext());
        // The icon is a fixed square whose side is the given dimension resource in pixels,
        // rounded.
        int iconSize = Math.round(getContext().getResources().getDimension(size));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize, 0);
        int margin = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_margin_half));

        // Only an icon that follows others gets a top margin. For example, when the external icon
        // comes after the video icon it receives half the general margin, but when it is first in
        // the row it gets none.
        if (appointmentIconLayout.getChildCount() != 0)
        {
            iconParams.topMargin = margin;
        }

        iconImageView.setLayoutParams(iconParams);
        iconImageView.setImageResource(icon);

        int padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_celliconpadding));
        iconImageView.setPadding(padding, padding, padding, padding);
        iconImageView.setClickable(true);
        iconImageView.setContentDescription(getResources().getString(R.string.wp_community_outside_organization_label));
        // Clicks go to onViewOrganizationInfo on the presenter bound at click time; they are
        // skipped while none is bound.
        iconImageView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (UpcomingAppointmentItemView.this.viewModel == null)
                {
                    return;
                }

                UpcomingAppointmentItemView.this.viewModel.onViewOrganizationInfo();
            }
        });

        appointmentIconLayout.addView(iconImageView);
    }


    /**
     * Creates or removes the eCheckin and Cancel buttons based on the current state of the view model.
     *  @param viewModel The view model to use to create the buttons.
     */
    private void bindButtons(AppointmentDetailsPresenter viewModel)
    {
        // The bottom container is hidden only when both flags are false. Otherwise each button and
        // its top separator are shown or hidden together according to their own flag.
        boolean isEcheckinEnabled = viewModel.getCheckInEnabled();
        boolean isCancelEnabled = viewModel.getCancelable();
        if (!isEcheckinEnabled && !isCancelEnabled)
        {
            bottomButtonsContainer.setVisibility(GONE);
        }
        else
        {
            bottomButtonsContainer.setVisibility(VISIBLE);

            // Visibility and click events for eCheck-in button.
            if (isEcheckinEnabled)
            {
                echeckinButton.setVisibility(VISIBLE);
                echeckinButtonSeparator.setVisibility(VISIBLE);

                // eCheck-in takes the presenter's secondary button model and calls onCheckIn,
                // while cancel below takes the primary button model and calls onCancel.
                echeckinButton.setViewModel(viewModel.getSecondaryButton());
                echeckinButton.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if(UpcomingAppointmentItemView.this.viewModel == null)
                        {
                            return;
                        }

                        UpcomingAppointmentItemView.this.viewModel.onCheckIn();
                    }
                });
            }
            else
            {
                echeckinButtonSeparator.setVisibility(GONE);
                echeckinButton.setVisibility(GONE);
            }

            // Visibility and click events for cancel button.
            if (isCancelEnabled)
            {
                cancelButton.setVisibility(VISIBLE);
                cancelButtonSeparator.setVisibility(VISIBLE);

                cancelButton.setViewModel(viewModel.getPrimaryButton());
                cancelButton.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {

                        if(UpcomingAppointmentItemView.this.viewModel == null)
                        {
                            return;
                        }

                        UpcomingAppointmentItemView.this.viewModel.onCancel();
                    }
                });
            }
            else
            {
                cancelButton.setVisibility(GONE);
                cancelButtonSeparator.setVisibility(GONE);
            }
        }
    }


    /**
     * Styles a group of labels: the first visible label gets the title style, all others the secondary style.
     *
     * @param labels The labels to style.
     */
    private void setLabelGroupStyling(TextView[] labels)
    {
        // Works in two passes. The first resets every label to the secondary style; the second
        // promotes only the first visible label. For example, with labels [hidden, visible,
        // visible], the middle label gets Title3 and the other two stay secondary. If no label is
        // visible, all of them stay secondary.
        int inactiveLabelStyle = R.style.WP_Text_Callout_Secondary;
        int activeLabelStyle = R.style.WP_Text_Title3;

        for (TextView label : labels)
        {
            label.setTextAppearance(getContext(), inactiveLabelStyle);
        }

        for (TextView label : labels)
        {
            if (label.getVisibility() == VISIBLE)
            {
                label.setTextAppearance(getContext(), activeLabelStyle);
                break;
            }
        }
    }

    /**
     * Returns true as soon as one non-null label is visible. A null array, an empty array, null
     * entries and labels that are invisible or gone all count as having no visible label.
     */
    private boolean hasVisibleLabel(TextView[] labels)
    {
        if (labels == null)
        {
            return false;
        }

        for (TextView label : labels)
        {
            if (label == null || label.getVisibility() != VISIBLE)
            {
                continue;
            }

            return true;
        }

        return false;
    }

    /**
     * Receives appointment monitoring status changes and rebinds the icons.
     */
    private final BroadcastReceiver statusChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts with a null intent or an empty action are ignored, as is any action other
            // than the one case handled below.
            if (intent == null)
            {
                return;
            }

            final String action = intent.getAction();
            if (StringUtils.isNullOrEmpty(action))
            {
                return;
            }

            switch (action)
            {
                // Only the icon row is rebuilt, from the currently bound presenter; labels and
                // buttons keep the values from the last bind.
                case "epic.mychart.android.library.AppointmentLocationManager.BROADCAST_HELLO_PATIENT_APPOINTMENT_MONITORING_STATUS_CHANGED":
                    // If the viewModel is null the bindIcons will throw an NPE.
                    if (viewModel != null)
                    {
                        bindIcons(viewModel);
                    }
                    break;
            }
        }
    };
}
