package com.brivitra.patientengagement.homepage.onboarding;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter holding the pages of the onboarding flow
 */
public class OnboardingPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    /**
     * Pages are served in the order they were added; getItem throws for a position outside the
     * list.
     */
    private final List<Fragment> fragments = new ArrayList<>();

    public OnboardingPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Adds fragment to the list of fragments
     *
     * @param fragment the fragment to add
     */
    public void addFragment(Fragment fragment) {
        // Must be called before the adapter is set on a pager, since nothing here notifies the
        // pager of a change.
        fragments.add(fragment);
    }
}
