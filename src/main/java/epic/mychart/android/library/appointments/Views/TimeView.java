/*
 * Displays the time block of a future appointment: an optional arrival time with an early-arrival
 * icon, the start time, the duration, and up to two icon buttons. The constructors inflate the
 * layout and cache its child views. setViewModel then reads everything from an
 * AppointmentTimeViewModel in one pass, choosing text styles and visibility from what the model
 * returns. The click listeners read the viewModel field at click time rather than a copy taken at
 * bind time, so rebinding sends later clicks to the new model.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.viewmodels.AppointmentTimeViewModel;
import epic.mychart.android.library.shared.Views.VerticalIconTextButton;
import epic.mychart.android.library.shared.picker.IconLabel;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.ViewUtil;

public class TimeView extends LinearLayout
{
    /**
     * Read by every click listener below, which returns early while this is null.
     */
    private AppointmentTimeViewModel viewModel;

    private LinearLayout arrivalInfoContainer;
    private TextView arrivalTimeLabel;
    private ImageView earlyArrivalIconView;
    private TextView startTimeLabel;
    private TextView durationLabel;
    private LinearLayout iconButtonContainer;
    private VerticalIconTextButton cancelButton;
    private VerticalIconTextButton calendarButton;

    @Keep
    public TimeView(Context context)
    {
        super(context);
        initViews();
    }

    public TimeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    public TimeView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews()
    {
        // Each constructor runs this, so the cached child views exist before setViewModel can be
        // called. The early-arrival icon's drawable is tinted once here rather than on every bind.
        inflate(getContext(), R.layout.wp_apt_future_appointment_time, this);
        arrivalInfoContainer = findViewById(R.id.wp_arrival_info_container);
        arrivalTimeLabel = findViewById(R.id.wp_arrival_time_label);
        earlyArrivalIconView = findViewById(R.id.wp_early_arrival_reason_button_image_view);
        startTimeLabel = findViewById(R.id.wp_start_time_label);
        durationLabel = findViewById(R.id.wp_duration_label);
        iconButtonContainer = findViewById(R.id.wp_icon_button_container);
        cancelButton = findViewById(R.id.wp_cancel_button);
        calendarButton = findViewById(R.id.wp_calendar_button);
        ViewUtil.tintDrawableWithBrand(earlyArrivalIconView.getDrawable());
    }

    public void setViewModel(AppointmentTimeViewModel viewModel)
    {
        this.viewModel = viewModel;
        final Context context = getContext();

        String arrivalTimeText = viewModel.getArrivalTimeText(context);
        CurrencyFormatter.setTextOrHide(arrivalTimeLabel, arrivalTimeText);
        // With no arrival time shown, the start time becomes the headline in the larger title
        // style and primary color. Otherwise it drops to the secondary callout style under the
        // arrival time. The color is set after the appearance so that any color the style brings
        // is replaced.
        if (StringUtils.isNullOrEmpty(arrivalTimeText))
        {
            startTimeLabel.setTextAppearance(context, R.style.WP_Text_Title3);
            startTimeLabel.setTextColor(UiUtil.getColorFromAttribute(context, android.R.attr.textColorPrimary));
        }
        else
        {
            startTimeLabel.setTextAppearance(context, R.style.WP_Text_Callout_Secondary);
            startTimeLabel.setTextColor(UiUtil.getColorFromAttribute(context, android.R.attr.textColorSecondary));
        }

        // The listener is installed only while the icon is visible and is cleared when it is
        // hidden, so a hidden icon holds no handler from an earlier bind.
        if (viewModel.isEarlyArrivalVisible(context))
        {
            earlyArrivalIconView.setVisibility(VISIBLE);
            earlyArrivalIconView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (TimeView.this.viewModel == null)
                    {
                        return;
                    }

                    TimeView.this.viewModel.onEarlyArrivalClicked(context);
                }
            });
        }
        else
        {
            earlyArrivalIconView.setVisibility(GONE);
            earlyArrivalIconView.setOnClickListener(null);
        }

        // The container is hidden only when both parts are absent. For example, an empty arrival
        // text with the early-arrival icon visible still keeps the container visible so that the
        // icon can show.
        if (StringUtils.isNullOrEmpty(arrivalTimeText) && !viewModel.isEarlyArrivalVisible(context))
        {
            arrivalInfoContainer.setVisibility(GONE);
        }
        else
        {
            arrivalInfoContainer.setVisibility(VISIBLE);
        }

        // Text is set after the style above, so the style choice depends only on the arrival text
        // and not on whether the start time itself is present.
        CurrencyFormatter.setTextOrHide(startTimeLabel, viewModel.getPrimaryText(context));
        CurrencyFormatter.setTextOrHide(durationLabel, viewModel.getSecondaryText(context));

        // A null primary action hides the cancel button and clears its listener. A non-null action
        // is bound to the button and clicks are forwarded to performPrimaryAction.
        IconLabel cancelButtonModel = viewModel.getPrimaryAction();
        if (cancelButtonModel == null)
        {
            cancelButton.setOnClickListener(null);
            cancelButton.setVisibility(GONE);
        }
        else
        {
            cancelButton.setVisibility(VISIBLE);
            cancelButton.setViewModel(cancelButtonModel);
            cancelButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (TimeView.this.viewModel == null)
                    {
                        return;
                    }

                    TimeView.this.viewModel.performPrimaryAction();
                }
            });

            // The cancel-or-reschedule option uses a smaller text size.
            AppointmentService.CancelOption cancelOption = viewModel.getActionType();
            // getDimension returns pixels, so the size is applied with COMPLEX_UNIT_PX to avoid
            // scaling it a second time. Other action types leave the button's text size as it is.
            if (cancelOption == AppointmentService.CancelOption.CANCEL_RESCHEDULE)
            {
                cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(R.dimen.wp_future_appt_icon_text_size_small));
            }
        }
        // This runs in both branches, so the button receives the model's accessibility label
        // whether it is shown or hidden.
        cancelButton.setContentDescription(viewModel.getAccessibilityLabel(context));


        // Same pattern as the primary action: a null model hides the calendar button and drops its
        // listener, and a non-null model binds the button and forwards clicks to
        // onCalendarClicked.
        IconLabel calendarButtonModel = viewModel.getCalendarAction();
        if (calendarButtonModel == null)
        {
            calendarButton.setOnClickListener(null);
            calendarButton.setVisibility(GONE);
        }
        else
        {
            calendarButton.setVisibility(VISIBLE);
            calendarButton.setViewModel(calendarButtonModel);
            calendarButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (TimeView.this.viewModel == null)
                    {
                        return;
                    }

                    TimeView.this.viewModel.onCalendarClicked();
                }
            });
        }

        // Hide the button panel if all buttons are hidden.
        if (calendarButtonModel != null || cancelButtonModel != null)
        {
            iconButtonContainer.setVisibility(VISIBLE);
        }
        else
        {
            iconButtonContainer.setVisibility(GONE);
        }
    }
}
