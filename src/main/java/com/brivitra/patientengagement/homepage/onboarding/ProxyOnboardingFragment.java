/*
 * Onboarding page that shows the proxies title, description and selector illustration from
 * resources, created through newInstance so the user context and page flags travel in the fragment
 * arguments.
 */
package com.brivitra.patientengagement.homepage.onboarding;

import android.graphics.drawable.Drawable;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.R;

public class ProxyOnboardingFragment extends BaseOnboardingFragment {

    /**
     * The empty public constructor lets the framework re-create the fragment, which then reads its
     * state back from the arguments.
     */
    public ProxyOnboardingFragment() {

    }

    public static ProxyOnboardingFragment newInstance(UserContext userContext, boolean isFirst, boolean isLast) {
        ProxyOnboardingFragment fragment = new ProxyOnboardingFragment();
        fragment.setArguments(createArguments(userContext, isFirst, isLast));
        return fragment;
    }

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.wp_home_onboarding_proxies_title);
    }

    @Override
    protected String getDescription() {
        return getResources().getString(R.string.wp_home_onboarding_proxies_description);
    }

    @Override
    protected Drawable getIllustration() {
        return getResources().getDrawable(R.drawable.onboarding_proxy_selector);
    }
}
