/*
 * Supplies the title, description and illustration for the feed page of the onboarding pager,
 * created through newInstance with the shared arguments from createArguments; text and picture
 * switch to their mixed variants when the user context holds more than one person.
 */
package com.brivitra.patientengagement.homepage.onboarding;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.R;

/**
 * Fragment for the Feed onboarding page
 */
public class FeedOnboardingFragment extends BaseOnboardingFragment {
    public static FeedOnboardingFragment newInstance(final UserContext userContext, boolean first, boolean last) {
        FeedOnboardingFragment fragment = new FeedOnboardingFragment();
        Bundle args = createArguments(userContext, first, last);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.wp_home_onboarding_feed_title);
    }

    @Override
    protected String getDescription() {
        // m_userContext must be non-null here, because hasMultiplePersons is called on it
        // directly; the same check picks the mixed illustration below.
        if (m_userContext.hasMultiplePersons()) {
            return getResources().getString(R.string.wp_home_onboarding_feed_mixed_description);
        } else {
            return getResources().getString(R.string.wp_home_onboarding_feed_description);
        }
    }

    @Override
    protected Drawable getIllustration() {
        if (m_userContext.hasMultiplePersons()) {
            return getResources().getDrawable(R.drawable.onboarding_mixed_feed);
        } else {
            return getResources().getDrawable(R.drawable.onboarding_feed);
        }
    }
}
