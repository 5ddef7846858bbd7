/*
 * Builds a visit card that shows an AppointmentViewModel's observable title, times, duration, note
 * icon, provider/department subview and calendar action, and lets the user collapse or expand a
 * details section. The constructors inflate the layout and wire the click handlers. setViewModel
 * then subscribes one listener per model property, and each listener writes straight into its
 * child view. Collapsing and expanding animate the details container's layout height, and the
 * detailsExpanded flag and toggle label change only when the animation reaches its end value.
 * While the system accessibility manager reports enabled, details are forced open and the toggle
 * is hidden. The view listens for accessibility state changes to reapply this, and it moves that
 * registration with attach and detach.
 */
package epic.mychart.android.library.appointments.Views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel;
import epic.mychart.android.library.appointments.viewmodels.ProviderDepartmentViewModel;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.shared.Views.VerticalIconTextButton;
import epic.mychart.android.library.shared.picker.IconLabel;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ViewUtil;

/**
 * A compound view for a component visit.
 * This view displays the visit title, time(s), duration and provider info,
 * and can collapse or expand its details container.
 */
public class ComponentVisitView extends LinearLayout implements AccessibilityManager.AccessibilityStateChangeListener {
    private TextView visitTitleLabel;
    private TextView primaryTimeLabel;
    private TextView secondaryTimeLabel;
    private ImageView earlyArrivalReasonImage;
    private TextView durationLabel;
    private LinearLayout detailsContainer;
    private LinearLayout toggleDetailsButtonContainer;
    private TextView toggleDetailsButton;
    private LinearLayout contentContainer;
    /**
     * Starts true, so details begin expanded. The toggle click and the hasCompositeVisit binding
     * both read it. It changes only on the last animation frame, or at once on the non-animated
     * paths.
     */
    private boolean detailsExpanded = true;
    private ProviderDepartmentView providerDepartmentView;
    private VerticalIconTextButton calendarButton;

    /**
     * Null until setViewModel runs. The click handlers check it, so taps before binding do
     * nothing.
     */
    private AppointmentViewModel viewModel;

    /**
     * Every constructor ends in setUpViews, so child references and listeners exist however the
     * view is created.
     */
    @Keep
    public ComponentVisitView(final Context context) {
        super(context);
        setUpViews();
    }

    public ComponentVisitView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setUpViews();
    }

    public ComponentVisitView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUpViews();
    }

    /**
     * Inflating with this view as root attaches the layout's children here. That is why the
     * findViewById lookups that follow resolve against this view's own subtree.
     */
    private void setUpViews() {
        inflate(getContext(), R.layout.wp_component_visit_view, this);

        contentContainer = (LinearLayout) findViewById(R.id.wp_content_container_parent);
        visitTitleLabel = (TextView) findViewById(R.id.wp_visit_title_label);
        primaryTimeLabel = (TextView) findViewById(R.id.wp_primary_time_label);
        secondaryTimeLabel = (TextView) findViewById(R.id.wp_secondary_time_label);
        durationLabel = (TextView) findViewById(R.id.wp_duration_label);
        earlyArrivalReasonImage = (ImageView) findViewById(R.id.wp_early_arrival_reason_button_image_view);
        detailsContainer = (LinearLayout) findViewById(R.id.wp_details_container);
        toggleDetailsButtonContainer = (LinearLayout) findViewById(R.id.wp_toggle_details_button_container);
        toggleDetailsButton = (TextView) findViewById(R.id.wp_toggle_details_button);
        calendarButton = (VerticalIconTextButton) findViewById(R.id.wp_calendar_button);
        providerDepartmentView = (ProviderDepartmentView) findViewById(R.id.wp_provider_department_view);

        // Brand tint and accent colour are applied once here, not per binding, so a rebind does
        // not change them.
        ViewUtil.tintDrawableWithBrand(earlyArrivalReasonImage.getDrawable());
        toggleDetailsButton.setTextColor(Session.getServerAccentColor());
        providerDepartmentView.resetElevation();
        providerDepartmentView.resetPadding();

        // Opens the early-arrival note through the model. The model's hasNote value decides
        // whether this icon is visible at all.
        earlyArrivalReasonImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (viewModel != null) {
                    viewModel.notifyDetails(getContext());
                }
            }
        });

        calendarButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (viewModel != null) {
                    viewModel.onCalendarClicked();
                }
            }
        });

        // The choice reads detailsExpanded. Because that flag flips only at the end of an
        // animation, a tap during a running collapse sees true and calls collapseDetails again,
        // starting a new animation from the current height.
        toggleDetailsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (detailsExpanded) {
                    collapseDetails(true);
                } else {
                    expandDetails(true);
                }
            }
        });

        // The listener is added here, removed when the view is detached and added again when it
        // is reattached.
        AccessibilityManager accessibilityManager = getAccessibilityManager();
        // getAccessibilityManager returns null when the system service is missing or of another
        // type. Registration is then skipped, and later state changes will not reach this view.
        if (accessibilityManager != null) {
            accessibilityManager.addAccessibilityStateChangeListener(this);
        }
    }

    /**
     * The argument is used right away at the first subscribe, so a null model throws there. The
     * view's accessibility layout is applied only after all subscriptions are in place.
     */
    public void setViewModel(AppointmentViewModel viewModel) {
        this.viewModel = viewModel;

        // This runs before any subscribe call below, so it affects only bindings made earlier for
        // this view, not the ones added next.
        PEBindingManager.unbind(this);

        viewModel.title.subscribe(this, new IPEChangeEventListener<ComponentVisitView, TextProvider>() {
            @Override
            public void onChange(final ComponentVisitView sourceInstance, final TextProvider oldValue, final TextProvider newValue) {
                updateVisitTitle(sourceInstance, oldValue, newValue);
            }

            public void updateVisitTitle(final ComponentVisitView instance, final TextProvider oldValue, final TextProvider newValue) {
                // A null TextProvider passes null text to the label instead of skipping the
                // update.
                CurrencyFormatter.setText(instance.visitTitleLabel, (newValue == null ? null : newValue.getText(instance.getContext())));
            }
        });

        viewModel.subtitle.subscribe(this, new IPEChangeEventListener<ComponentVisitView, TextProvider>() {
            @Override
            public void onChange(final ComponentVisitView sourceInstance, final TextProvider oldValue, final TextProvider newValue) {
                updatePrimaryTime(sourceInstance, oldValue, newValue);
            }

            public void updatePrimaryTime(final ComponentVisitView sourceInstance, final TextProvider oldValue, final TextProvider newValue) {
                CurrencyFormatter.setText(sourceInstance.primaryTimeLabel, (newValue == null ? null : newValue.getText(sourceInstance.getContext())));
            }
        });

        viewModel.visitPartLabel.subscribe(this, new IPEChangeEventListener<ComponentVisitView, TextProvider>() {
            @Override
            public void onChange(final ComponentVisitView sourceInstance, final TextProvider oldValue, final TextProvider newValue) {
                updatePrimaryTimeDescription(sourceInstance, oldValue, newValue);
            }

            public void updatePrimaryTimeDescription(final ComponentVisitView sourceInstance, final TextProvider oldValue, final TextProvider newValue) {
                // visitPartLabel sets only the content description of the primary time label, so
                // screen readers announce this text while the visible text comes from subtitle.
                sourceInstance.primaryTimeLabel.setContentDescription((newValue == null ? null : newValue.getText(sourceInstance.getContext())));
            }
        });

        viewModel.secondaryText.subscribe(this, new IPEChangeEventListener<ComponentVisitView, TextProvider>() {
            @Override
            public void onChange(final ComponentVisitView sourceInstance, final TextProvider oldValue, final TextProvider newValue) {
                updateSecondaryTime(sourceInstance, oldValue, newValue);
            }

            public void updateSecondaryTime(final ComponentVisitView sourceInstance, final TextProvider oldValue, final TextProvider newValue) {
                CurrencyFormatter.setText(sourceInstance.secondaryTimeLabel, (newValue == null ? null : newValue.getText(sourceInstance.getContext())));
            }
        });

        viewModel.trailingText.subscribe(this, new IPEChangeEventListener<ComponentVisitView, TextProvider>() {
            @Override
            public void onChange(final ComponentVisitView sourceInstance, final TextProvider oldValue, final TextProvider newValue) {
                updateDuration(sourceInstance, oldValue, newValue);
            }

            public void updateDuration(final ComponentVisitView sourceInstance, final TextProvider oldValue, final TextProvider newValue) {
                CurrencyFormatter.setText(sourceInstance.durationLabel, (newValue == null ? null : newValue.getText(sourceInstance.getContext())));
            }
        });

        viewModel.composite.subscribe(this, new IPEChangeEventListener<ComponentVisitView, ProviderDepartmentViewModel>() {
            @Override
            public void onChange(final ComponentVisitView sourceInstance, final ProviderDepartmentViewModel oldValue, final ProviderDepartmentViewModel newValue) {
                updateProviderDepartment(sourceInstance, oldValue, newValue);
            }

            public void updateProviderDepartment(final ComponentVisitView sourceInstance, final ProviderDepartmentViewModel oldValue, final ProviderDepartmentViewModel newValue) {
                // A null composite is ignored, so the provider/department view keeps whatever
                // model it was given before.
                if (newValue != null) {
                    sourceInstance.providerDepartmentView.setViewModel(newValue);
                }
            }
        });

        viewModel.hasNote.subscribe(this, new IPEChangeEventListener<ComponentVisitView, Boolean>() {
            @Override
            public void onChange(final ComponentVisitView sourceInstance, final Boolean oldValue, final Boolean newValue) {
                updateEarlyArrivalIcon(sourceInstance, oldValue, newValue);
            }

            public void updateEarlyArrivalIcon(final ComponentVisitView sourceInstance, final Boolean oldValue, final Boolean newValue) {
                // Null counts as false. For example, a null or false value hides the note icon
                // with GONE, so it takes no space.
                boolean hasNote = newValue == null ? false : newValue;
                sourceInstance.earlyArrivalReasonImage.setVisibility(hasNote ? VISIBLE : GONE);
            }
        });

        viewModel.hasCompositeVisit.subscribe(this, new IPEChangeEventListener<ComponentVisitView, Boolean>() {
            @Override
            public void onChange(final ComponentVisitView sourceInstance, final Boolean oldValue, final Boolean newValue) {
                updateDetailsVisibility(sourceInstance, oldValue, newValue);
            }

            public void updateDetailsVisibility(final ComponentVisitView sourceInstance, final Boolean oldValue, final Boolean newValue) {
                // Details and toggle show only for a true value. Even then the toggle stays hidden
                // while accessibility is on, and the container follows detailsExpanded. For
                // example, true with accessibility off and detailsExpanded false shows the toggle
                // but hides the container.
                if (newValue == null || !newValue) {
                    sourceInstance.toggleDetailsButtonContainer.setVisibility(GONE);
                    sourceInstance.detailsContainer.setVisibility(GONE);
                } else {
                    sourceInstance.toggleDetailsButtonContainer.setVisibility(isAccessibilityEnabled() ? GONE : VISIBLE);
                    sourceInstance.detailsContainer.setVisibility(sourceInstance.detailsExpanded ? VISIBLE : GONE);
                }
            }
        });

        viewModel.calendarAction.subscribe(this, new IPEChangeEventListener<ComponentVisitView, IconLabel>() {
            @Override
            public void onChange(final ComponentVisitView sourceInstance, final IconLabel oldValue, final IconLabel newValue) {
                updateCalendarButton(sourceInstance, oldValue, newValue);
            }

            public void updateCalendarButton(final ComponentVisitView sourceInstance, final IconLabel oldValue, final IconLabel newValue) {
                // A null action hides the calendar button. A non-null one shows it and passes the
                // IconLabel on as its model.
                if (newValue == null) {
                    sourceInstance.calendarButton.setVisibility(GONE);
                } else {
                    sourceInstance.calendarButton.setVisibility(VISIBLE);
                    sourceInstance.calendarButton.setViewModel(newValue);
                }
            }
        });

        // This runs after the subscriptions so that updateToggleVisibility can read
        // hasCompositeVisit's current value. The accessibility branch instead forces details open
        // and hides the toggle.
        if (isAccessibilityEnabled()) {
            applyAccessibilityLayout();
        } else {
            updateToggleVisibility();
        }
    }

    /**
     * Collapse the details container.
     *
     * @param animate true to animate the transition; false otherwise
     */
    public void collapseDetails(boolean animate) {
        // While accessibility is on, a collapse request becomes an immediate expand, so details
        // cannot be hidden.
        if (isAccessibilityEnabled()) {
            expandDetails(false);
            return;
        }

        if (animate) {
            // Animates from the container's present height down to 0 over 250 ms. Visibility is
            // left unchanged; a height of 0 is what hides the content. The flag and the "more
            // details" label change only on the frame whose value is exactly 0.
            ValueAnimator detailsAnimator = ValueAnimator.ofInt(detailsContainer.getHeight(), 0);
            detailsAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    int animatedValue = (Integer) animation.getAnimatedValue();

                    detailsContainer.getLayoutParams().height = animatedValue;
                    detailsContainer.requestLayout();

                    if (animatedValue == 0) {
                        detailsExpanded = false;
                        toggleDetailsButton.setText(getContext().getString(
                                R.string.wp_generic_button_title_more_details));
                    }
                }
            });
            detailsAnimator.setDuration(250);
            detailsAnimator.start();
        } else {
            // Without animation the height, flag and label all change at once in one layout pass.
            detailsContainer.getLayoutParams().height = 0;
            detailsContainer.requestLayout();
            detailsExpanded = false;
            toggleDetailsButton.setText(getContext().getString(R.string.wp_generic_button_title_more_details));
        }
    }

    /**
     * Expand the details container.
     *
     * @param animate true to animate the transition; false otherwise
     */
    public void expandDetails(boolean animate) {
        // With accessibility on, the expand still happens but is never animated.
        if (isAccessibilityEnabled()) {
            animate = false;
        }

        if (animate) {
            // The target is measured before the animator starts. For example, a measured height of
            // 300 px animates 0 to 300, and on the frame equal to 300 the height switches to
            // WRAP_CONTENT, so later content changes can resize the container.
            final int expandedHeight = getExpandedHeightDetailsContainer();
            ValueAnimator detailsAnimator = ValueAnimator.ofInt(0, expandedHeight);
            detailsAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    int animatedValue = (Integer) animation.getAnimatedValue();

                    detailsContainer.getLayoutParams().height = animatedValue;
                    // Visibility is set on every frame because the hasCompositeVisit binding may
                    // have made the container GONE while detailsExpanded was false.
                    detailsContainer.setVisibility(View.VISIBLE);
                    detailsContainer.requestLayout();

                    if (animatedValue == expandedHeight) {
                        detailsExpanded = true;
                        toggleDetailsButton.setText(getContext().getString(
                                R.string.wp_generic_button_title_hide_details));

                        // Switch to wrap_content once fully expanded
                        detailsContainer.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                    }
                }
            });
            detailsAnimator.setDuration(250);
            detailsAnimator.start();
        } else {
            // The non-animated expand uses MATCH_PARENT instead of the measured height and leaves
            // visibility untouched, so a container the binding made GONE stays hidden.
            detailsContainer.getLayoutParams().height = LayoutParams.MATCH_PARENT;
            detailsContainer.requestLayout();
            detailsExpanded = true;
            toggleDetailsButton.setText(getContext().getString(R.string.wp_generic_button_title_hide_details));
        }
    }

    /**
     * Measures the details container at the width it would get inside contentContainer, with
     * height unbounded. For example, a content width of 1080 px with 32 px padding on each side
     * gives a 1016 px limit for a MATCH_PARENT child. The result depends on contentContainer
     * already having been laid out, because getWidth() is 0 before layout.
     */
    private int getExpandedHeightDetailsContainer() {
        int width = MeasureSpec.makeMeasureSpec(contentContainer.getWidth(), MeasureSpec.EXACTLY);

        // This will ensure layout params are not null.
        if (detailsContainer.getLayoutParams() == null) {
            detailsContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Measure detailsContainer and pass in a width based on contentContainer.
        int widthMeasureSpec = ViewGroup.getChildMeasureSpec(width,
                contentContainer.getPaddingLeft() + contentContainer.getPaddingRight(),
                detailsContainer.getLayoutParams().width);
        // UNSPECIFIED lets the container report its full natural height, not one clipped to its
        // current height, which may be 0 after a collapse.
        detailsContainer.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);

        // Now we have the measured height of detailsContainer so we can later expand it.
        return detailsContainer.getMeasuredHeight();
    }

    /**
     * Hides the toggle so the only path left keeps details expanded.
     */
    private void applyAccessibilityLayout() {
        expandDetails(false);
        toggleDetailsButtonContainer.setVisibility(GONE);
    }

    /**
     * The toggle shows only when a model is bound and hasCompositeVisit is exactly true. The
     * details container itself is not touched here.
     */
    private void updateToggleVisibility() {
        if (viewModel != null && viewModel.hasCompositeVisit.getValue() != null && viewModel.hasCompositeVisit.getValue()) {
            toggleDetailsButtonContainer.setVisibility(VISIBLE);
        } else {
            toggleDetailsButtonContainer.setVisibility(GONE);
        }
    }

    private boolean isAccessibilityEnabled() {
        AccessibilityManager accessibilityManager = getAccessibilityManager();
        if (accessibilityManager == null) {
            return false;
        } else {
            return accessibilityManager.isEnabled();
        }
    }

    /**
     * A null service or one of another type both yield null, and every caller treats null as
     * accessibility being off.
     */
    private AccessibilityManager getAccessibilityManager() {
        Object service = getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (service instanceof AccessibilityManager) {
            return (AccessibilityManager) service;
        }

        return null;
    }

    /**
     * Removing before adding keeps a single registration of this view, whether or not the one made
     * in setUpViews is still present.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AccessibilityManager accessibilityManager = getAccessibilityManager();
        if (accessibilityManager != null) {
            accessibilityManager.removeAccessibilityStateChangeListener(this);
            accessibilityManager.addAccessibilityStateChangeListener(this);
        }
    }

    /**
     * Unregisters before the superclass detach, so the system accessibility manager stops
     * referencing this view while it is off-window.
     */
    @Override
    protected void onDetachedFromWindow() {
        AccessibilityManager accessibilityManager = getAccessibilityManager();
        if (accessibilityManager != null) {
            accessibilityManager.removeAccessibilityStateChangeListener(this);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onAccessibilityStateChanged(boolean enabled) {
        if (enabled) {
            applyAccessibilityLayout();
        } else {
            updateToggleVisibility();
        }
    }
}
