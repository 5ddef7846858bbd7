/*
 * Renders the back and next buttons of the onboarding flow and forwards their clicks to an
 * OnboardingNavigationListener. The constructors inflate the layout and wire the clicks; bind then
 * stores the listener, styles the buttons from the organization theme and sets their labels.
 * Because bind rewrites both labels and can re-enable the back button, setCompleteLabel and
 * disableBackButton belong after bind.
 */
package com.brivitra.patientengagement.homepage.onboarding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.ActionButton;

/**
 * A view used to control paged navigation in the onboarding flow.
 */
public class OnboardingNavigationControlView extends LinearLayout {
    private UserContext userContext;
    private LinearLayout container;
    
    private ActionButton nextButton;
    private ActionButton backButton;
    
    private OnboardingNavigationListener navigationListener;

    public OnboardingNavigationControlView(Context context) {
        super(context);
        initViews();
    }

    public OnboardingNavigationControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public OnboardingNavigationControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflated with a null root, so the container is added with explicit params that fill this
        // view in both directions.
        container = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_onboarding_navigation_control, null);

        final int containerWidth = LayoutParams.MATCH_PARENT;
        final int containerHeight = LayoutParams.MATCH_PARENT;
        addView(container, new LayoutParams(containerWidth, containerHeight));

        backButton = (ActionButton) container.findViewById(R.id.wp_back_button);
        nextButton = (ActionButton) container.findViewById(R.id.wp_next_button);

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked();
            }
        });

        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked();
            }
        });
    }

    /**
     * Perform data-bound setup with this view.
     *
     * @param userContext        model userContext used by this view
     * @param navigationListener {@link OnboardingNavigationListener} to handle the next and back buttons
     */
    public void bind(UserContext userContext, OnboardingNavigationListener navigationListener) {
        this.userContext = userContext;
        this.navigationListener = navigationListener;
        updateButtons();
        setLabels();
    }

    /**
     * Disables the back button for the onboarding flow
     */
    public void disableBackButton() {
        // GONE removes the button from layout as well as disabling it; nothing in this class makes
        // it visible again.
        backButton.setEnabled(false);
        backButton.setVisibility(GONE);
    }

    /**
     * Changes the next button to Complete text for the final onboarding page
     */
    public void setCompleteLabel() {
        // setLabels in bind writes the next label, so this only lasts when called after bind.
        nextButton.setText(R.string.wp_home_onboarding_complete);
    }
    
    private void updateButtons() {
        // Without a context, organization or theme the buttons keep whatever enabled state and
        // style the layout gave them.
        if (userContext == null || userContext.getOrganization() == null) {
            return;
        }

        IPETheme theme = userContext.getOrganization().getTheme();
        if (theme == null) {
            return;
        }

        // Next becomes the primary button and back the secondary one; this re-enables back even if
        // disableBackButton ran before bind, though its visibility is left alone.
        nextButton.setEnabled(true);
        nextButton.setStyle(ActionButton.ButtonStyle.PRIMARY);

        backButton.setEnabled(true);
        backButton.setStyle(ActionButton.ButtonStyle.SECONDARY);
    }

    private void setLabels() {
        backButton.setText(R.string.wp_home_onboarding_back);

        nextButton.setText(R.string.wp_home_onboarding_next);
    }

    private void onBackClicked() {
        // Clicks before bind, or after binding a null listener, do nothing.
        if (navigationListener == null) {
            return;
        }

        navigationListener.onBack();
    }

    private void onNextClicked() {
        if (navigationListener == null) {
            return;
        }

        navigationListener.onNext();
    }
}
