/*
 * Renders one upcoming appointment as a card in a list. The constructors inflate a fixed layout
 * and look up its child views once. setViewModel then copies the appointment model's date, visit
 * type, provider, location, arrival and start text into those views, rebuilds the set of status
 * icons, and attaches or removes the card's click handler. The bound model is kept in a field, so
 * click listeners created during any bind call whichever model was bound last, not the one that
 * was current when they were made.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.cardview.widget.CardView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentDetailsViewModel;
import epic.mychart.android.library.appointments.viewmodels.SectionItem;
import epic.mychart.android.library.shared.Views.DateView;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;

/**
 * A CardView with the brief information for a future scheduled appointment.
 */
public class FutureAppointmentItemView extends FrameLayout implements VisitGuideItemBindable {
    /**
     * The row layout to show for the brief information for upcoming appointments
     */
    private CardView cardView;
    private DateView dateView;
    private TextView visitTitleLabel;
    private TextView providerNameLabel;
    private TextView locationNameLabel;
    private TextView arriveTimeLabel;
    private TextView startTimeLabel;
    private LinearLayout iconLayout;
    /**
     * Last model accepted by setViewModel, or null until the first accepted bind; the card and
     * sized-icon listeners read it at click time.
     */
    private AppointmentDetailsViewModel viewModel;

    /**
     * The annotation keeps this single-Context constructor through code shrinking; every
     * constructor ends in initViews, so the child lookups are done before any bind.
     */
    @Keep
    public FutureAppointmentItemView(Context context) {
        super(context);
        initViews();

    }

    public FutureAppointmentItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FutureAppointmentItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflating with this view as root attaches the layout's children directly to it, so the
        // lookups below search this view's own hierarchy.
        View view = inflate(getContext(), R.layout.wp_apt_item_simple_future, this);
        cardView = view.findViewById(R.id.wp_future_appointment_card_view);
        dateView = view.findViewById(R.id.wp_future_appointment_date_view);
        visitTitleLabel = view.findViewById(R.id.wp_appointment_visit_title);
        providerNameLabel = view.findViewById(R.id.wp_provider_name_label);
        locationNameLabel = view.findViewById(R.id.wp_location_name_label);
        arriveTimeLabel = view.findViewById(R.id.wp_arrive_time_label);
        startTimeLabel = view.findViewById(R.id.wp_start_time_label);
        iconLayout = view.findViewById(R.id.wp_appointment_icon_linear_layout);

        // The background colour is read from the session only here, so a view keeps the colour
        // that was in effect when it was built.
        int serverColor = Session.getServerSenaryColor();
        setBackgroundColor(serverColor);
    }

    @Override
    public void setViewModel(SectionItem item) {
        // Any other SectionItem type is ignored, and the view keeps whatever the previous bind
        // displayed.
        if (!(item instanceof AppointmentDetailsViewModel)) return;

        AppointmentDetailsViewModel appointmentDetailsViewModel = (AppointmentDetailsViewModel)item;
        this.viewModel = appointmentDetailsViewModel;

        Context context = getContext();
        if (appointmentDetailsViewModel.getDateRange() != null) {
            dateView.setViewModel(appointmentDetailsViewModel.getDateRange());
            dateView.setVisibility(View.VISIBLE);
        }else {
            // INVISIBLE rather than GONE keeps the date view's space, so the text labels stay in
            // the same place whether or not a date range exists.
            dateView.setVisibility(View.INVISIBLE);
        }
        CurrencyFormatter.setText(visitTitleLabel, appointmentDetailsViewModel.getVisitTypeText(getContext()));
        CurrencyFormatter.setText(providerNameLabel, appointmentDetailsViewModel.getProviderText(context));
        CurrencyFormatter.setText(locationNameLabel, appointmentDetailsViewModel.getLocationText(context));
        CurrencyFormatter.setText(arriveTimeLabel, appointmentDetailsViewModel.getArrivalText(getContext()));
        CurrencyFormatter.setText(startTimeLabel, appointmentDetailsViewModel.getExpectedTimeText(getContext()));

        updateIcons(appointmentDetailsViewModel);

        // Set accessibility for access to the details view
        if (appointmentDetailsViewModel.getShowEdit()) {
            // The listener calls onDetailsClicked on the field rather than on the local variable,
            // so a reused card forwards clicks to its newest model.
            cardView.setEnabled(true);
            cardView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(viewModel == null) return;
                    viewModel.onDetailsClicked();
                }
            });
        }
        else {
            // The listener is cleared as well as the card being disabled, so a model without edit
            // does not inherit a click handler left by an earlier bind of this view.
            cardView.setOnClickListener(null);
            cardView.setEnabled(false);
        }
    }

    /**
     * Clears and rebuilds the icon layout on each bind so a reused view never stacks icons. At
     * most one video icon appears, and the enabled one wins when getShowWarning and getShowDivider
     * are both true. The barcode icon and the clickable sized icon follow in that order, so a
     * model with all four flags set gets three icons.
     */
    private final void updateIcons(AppointmentDetailsViewModel appointmentDetailsViewModel) {
        iconLayout.removeAllViews();
        if (appointmentDetailsViewModel.getShowWarning()) {
            addIcon(R.drawable.wp_video_visit_list);
        } else if (appointmentDetailsViewModel.getShowDivider()) {
            addIcon(R.drawable.wp_video_visit_list_disabled);
        }
        if (appointmentDetailsViewModel.getShowNotes()) {
            addIcon(R.drawable.wp_icon_2d_barcode);
        }
        if (appointmentDetailsViewModel.getExpanded()) {
            addSizedIcon(R.drawable.wp_external_data, R.dimen.wp_external_image_medium_size);
        }
    }

    /**
     * Adds a wrap-content icon with the same padding on every side; getDimension returns pixels,
     * which are rounded, so 7.6 becomes 8.
     */
    private void addIcon(int drawableId) {
        ImageView icon = new ImageView(getContext());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f);
        int padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_celliconpadding));
        icon.setLayoutParams(layoutParams);
        icon.setImageResource(drawableId);
        icon.setPadding(padding, padding,padding, padding);

        iconLayout.addView(icon);
    }

    private void addSizedIcon(int drawableId, int fixedDimension) {
        // Adds a clickable icon sized by the given dimension
        ImageView icon = new ImageView(getContext());

        // The one dimension gives both width and height, so the icon is always square.
        int iconWidth = Math.round(getContext().getResources().getDimension(fixedDimension));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconWidth, iconWidth, 0f);
        int buffer = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_margin_half));
        // The top margin is added only when other icons are already in the layout, so a sized icon
        // that comes first gets no gap.
        if(iconLayout.getChildCount() != 0) {
            layoutParams.topMargin = buffer;
        }
        icon.setLayoutParams(layoutParams);
        icon.setImageResource(drawableId);
        int padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_celliconpadding));
        icon.setPadding(padding, padding,padding, padding);

        // Unlike plain icons this one is clickable and has a content description for screen
        // readers; its listener reads the viewModel field at click time and does nothing if no
        // model has been bound.
        icon.setClickable(true);
        icon.setContentDescription(getResources().getString(R.string.wp_community_outside_organization_label));
        icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(viewModel == null)return;
                viewModel.onActionClicked();
            }
        });
        iconLayout.addView(icon);
    }
}
