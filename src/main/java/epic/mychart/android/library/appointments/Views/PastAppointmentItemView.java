/*
 * Fills a past-appointment list row from a PastAppointmentViewModel: a date block, title,
 * subtitle, provider and department labels, an optional external-data icon, an unread indicator,
 * and optional visit-summary and notes buttons. setViewModel does all the work in one pass,
 * reading plain getters once and subscribing only to the in-progress observable, which toggles the
 * indicator and the title's weight. Whether the row and the two buttons respond to clicks depends
 * on getRescheduleable. Every click listener reads the stored viewModel field at click time, so
 * they act on the latest bound model.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.PastAppointmentViewModel;
import epic.mychart.android.library.appointments.viewmodels.SectionItem;
import epic.mychart.android.library.shared.Views.DateView;
import epic.mychart.android.library.shared.Views.HorizontalIconTextButton;
import epic.mychart.android.library.shared.picker.DateViewModel;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiCompat;

public class PastAppointmentItemView extends FrameLayout implements VisitGuideItemBindable {
    private DateView dateView;
    private TextView titleLabel;
    private TextView providerExternalLabel;
    private TextView departmentLabel;
    private LinearLayout iconLayout;
    private View unreadIndicator;
    /**
     * The row's tap target; it gets a visit-summary listener only for rescheduleable appointments
     * and has it removed otherwise.
     */
    private LinearLayout clickableView;

    private HorizontalIconTextButton notesButton;
    private HorizontalIconTextButton avsButton;
    private TextView dischargeDateLabel;
    /**
     * Separates the two buttons; see the rules in setViewModel for when it is shown.
     */
    private View buttonSpacer;

    @Keep
    public PastAppointmentItemView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public PastAppointmentItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PastAppointmentItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater li = LayoutInflater.from(getContext());
        // With this as root the layout is attached to the view and the returned view is this view
        // itself, which the lookups below search.
        View view = li.inflate(R.layout.wp_apt_item_simple_past, this);

        dateView = (DateView)view.findViewById(R.id.wp_past_appointment_date_view);
        titleLabel = (TextView)view.findViewById(R.id.wp_appointment_visit_title);
        providerExternalLabel = (TextView)view.findViewById(R.id.wp_provider_external_label);
        departmentLabel = (TextView)view.findViewById(R.id.wp_department_label);
        iconLayout = (LinearLayout)view.findViewById(R.id.wp_appointment_icon_linear_layout);
        unreadIndicator = view.findViewById(R.id.wp_unread_appointment_view);
        clickableView = (LinearLayout)view.findViewById(R.id.wp_past_appointment_clickable_view);
        dischargeDateLabel = (TextView)view.findViewById(R.id.wp_appointment_discharge_date_label);

        notesButton = (HorizontalIconTextButton)view.findViewById(R.id.wp_past_appointment_notes_icon_text_button);
        avsButton = (HorizontalIconTextButton)view.findViewById(R.id.wp_past_appointment_avs_icon_text_button);
        buttonSpacer = view.findViewById(R.id.wp_button_spacer_middle);

        // The background comes from the session colors at construction and is not changed by
        // binding.
        setBackgroundColor(Session.getServerSenaryColor());
    }

    @Nullable
    private PastAppointmentViewModel viewModel;
    @Override
    public void setViewModel(@NonNull SectionItem item) {
        // Other item types are ignored, leaving the previous model and bindings in place.
        if(!(item instanceof PastAppointmentViewModel)) {
            return;
        }

        this.viewModel = (PastAppointmentViewModel) item;

        // Clears bindings registered under this view before the in-progress subscription below is
        // added.
        PEBindingManager.unbind(this);
        Context context = getContext();

        DateViewModel date = viewModel.getDateRange();
        // INVISIBLE, not GONE, so a row without a date keeps the date block's space in the layout.
        if(date == null) {
            dateView.setVisibility(View.INVISIBLE);
        }
        else {
            dateView.setVisibility(View.VISIBLE);
            dateView.setViewModel(date);
        }

        // Set the labels
        CurrencyFormatter.setText(titleLabel, viewModel.getTitle(context));

        // The title, subtitle, provider and department texts are read once here and are not
        // observed, so they refresh only on the next bind.
        CurrencyFormatter.setText(dischargeDateLabel, viewModel.getSubtitle(context));
        String provider = viewModel.getDetailText(context);
        CurrencyFormatter.setText(providerExternalLabel, provider);
        String department = viewModel.getExtraText(context);
        CurrencyFormatter.setText(departmentLabel, department);

        updateExternalDataIcon(viewModel);
        this.viewModel.getInProgress().subscribe(this, new IPEChangeEventListener() {
            @Override
            public void onChange(Object sender, Object oldVal, Object newVal) {
                updateUnreadState((PastAppointmentItemView)sender, (Boolean)oldVal, (Boolean)newVal);
            }

            public void updateUnreadState(@NonNull PastAppointmentItemView view, @Nullable Boolean oldVal, @Nullable Boolean newVal) {
                // A null or false value hides the indicator with INVISIBLE and sets a normal
                // weight; true shows it and sets bold.
                if(newVal == null || !newVal) {
                    // Set hidden if not marked as unread
                    PastAppointmentItemView.this.unreadIndicator.setVisibility(INVISIBLE);

                    // Set not bold if read
                    UiCompat.setTextAppearanceCompat(context, view.titleLabel, R.style.WP_Text_Title3);
                    // The text appearance is reapplied first in both branches and the typeface
                    // after it, so the weight chosen here is the last one applied.
                    view.titleLabel.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                }
                else {
                    // Set visible if marked unread
                    PastAppointmentItemView.this.unreadIndicator.setVisibility(View.VISIBLE);

                    // Set bold if unread
                    UiCompat.setTextAppearanceCompat(context, view.titleLabel, R.style.WP_Text_Title3);
                    view.titleLabel.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }
            }
        });

        // When false, the else branch removes the row's listener and hides both buttons and the
        // spacer, so the row neither responds nor shows actions.
        if(viewModel.getRescheduleable()) {
            // Tapping the row opens the visit summary, the same action as the AVS button.
            clickableView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(viewModel == null) {
                        return;
                    }

                    viewModel.onViewVisitSummary();
                }
            });

            // Display the AVS button
            if (viewModel.getShowAvsButton()) {
                avsButton.setVisibility(View.VISIBLE);
                buttonSpacer.setVisibility(View.VISIBLE);

                avsButton.setViewModel(viewModel.getAvsButton());
                // Shrinks the button icon to 0.8 of its size; the notes button uses the same
                // scale.
                avsButton.setImageViewScale(0.8f);
                avsButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(viewModel == null) {
                            return;
                        }

                        viewModel.onViewVisitSummary();
                    }
                });
            }
            else {
                // Else, hide the button
                avsButton.setVisibility(View.GONE);
                // Worked cases: AVS and notes both shown leaves the spacer VISIBLE; AVS shown but
                // notes hidden ends with the spacer GONE, because the notes branch below also
                // hides it.
                buttonSpacer.setVisibility(View.GONE);
            }

            // Display the Appointment Note button
            if (viewModel.getShowNotesButton()) {
                notesButton.setVisibility(View.VISIBLE);
                notesButton.setViewModel(viewModel.getNotesButton());
                notesButton.setImageViewScale(0.8f);
                notesButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(viewModel == null) {
                            return;
                        }

                        viewModel.onViewVisitNotes();
                    }
                });
            }
            else {
                // Else, hide the button
                notesButton.setVisibility(View.GONE);
                buttonSpacer.setVisibility(View.GONE);
            }
        }
        else {
            // Disable clicking and hide all the buttons
            clickableView.setOnClickListener(null);
            notesButton.setVisibility(View.GONE);
            avsButton.setVisibility(View.GONE);
            buttonSpacer.setVisibility(View.GONE);
        }
    }

    private void updateExternalDataIcon(@NonNull PastAppointmentViewModel viewModel) {
        // Reset the icon layout
        iconLayout.removeAllViews();

        // Show the external data icon when the view model asks for it
        if (viewModel.getCancelable()) {
                // The icon is added only when getCancelable() returns true; otherwise the layout
                // stays empty after the reset above, so rebinding never stacks icons.
                addExternalDataIcon(R.drawable.wp_external_data, R.dimen.wp_external_image_medium_size);
            }
    }

    private void addExternalDataIcon(int iconImage, int iconSize) {
        // Create an icon view
        ImageView externalDataImageView = new ImageView(getContext());
        // The size resource is resolved to pixels and rounded, then used for both width and
        // height; a weight of 0 keeps the icon from taking extra space in the row.
        int externalImageSize = Math.round(getContext().getResources().getDimension(iconSize));
        LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(externalImageSize, externalImageSize, 0f);
        int padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_celliconpadding));
        externalDataImageView.setLayoutParams(iconLayoutParams);
        externalDataImageView.setImageResource(iconImage);
        externalDataImageView.setPadding(padding, padding, padding, padding);

        // Made clickable with a content description so accessibility services can announce it, and
        // a click calls onViewOrganizationInfo on the view model held at click time.
        externalDataImageView.setClickable(true);
        externalDataImageView.setContentDescription(getResources().getString(R.string.wp_community_outside_organization_label));
        externalDataImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(viewModel == null) {
                    return;
                }
                viewModel.onViewOrganizationInfo();
            }
        });

        // Add the icon to the layout so it appears in the list item
        iconLayout.addView(externalDataImageView);
    }
}
