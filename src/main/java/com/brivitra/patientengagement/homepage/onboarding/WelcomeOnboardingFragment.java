/*
 * Onboarding welcome page whose title and description are resource strings formatted with the
 * organization's display name, shown above the welcome illustration.
 */
package com.brivitra.patientengagement.homepage.onboarding;

import android.graphics.drawable.Drawable;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.R;

public class WelcomeOnboardingFragment extends BaseOnboardingFragment {

    public WelcomeOnboardingFragment() {

    }

    public static WelcomeOnboardingFragment newInstance(UserContext userContext, boolean isFirst, boolean isLast) {
        WelcomeOnboardingFragment fragment = new WelcomeOnboardingFragment();
        fragment.setArguments(createArguments(userContext, isFirst, isLast));
        return fragment;
    }

    @Override
    protected String getTitle() {
        // Requires m_userContext with an organization; readArguments sets it before bindText runs,
        // so the user context must be passed to newInstance or this throws.
        return getResources().getString(R.string.wp_home_onboarding_welcome_title, m_userContext.getOrganization().getDisplayName());
    }

    @Override
    protected String getDescription() {
        return getResources().getString(R.string.wp_home_onboarding_welcome_description, m_userContext.getOrganization().getDisplayName());
    }

    @Override
    protected Drawable getIllustration() {
        return getResources().getDrawable(R.drawable.onboarding_welcome);
    }
}
