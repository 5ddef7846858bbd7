package epic.mychart.android.library.healthsummary;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager adapter that creates a fragment for each enabled {@link HealthSummarySection}.
 */
public class HealthSummaryPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    /**
     * The fragments to be displayed by the associated ViewPager.
     */
    private final List<BaseHealthSummaryFragment> fragments = new ArrayList<>(3);

    /**
     * Creates a HealthSummaryPagerAdapter.
     *
     * @param fm The fragment manager in which to display the fragments.
     * @param isRTLDirection If true, the fragments appear in reverse order.
     */
    public HealthSummaryPagerAdapter(FragmentManager fm, boolean isRTLDirection) {
        // Fragments are created once, up front; a section enabled later will not appear until a
        // new adapter is built.
        super(fm);
        // Index positions follow the reversed order in right-to-left layouts, so getItem(0) is the
        // rightmost section.
        for (HealthSummarySection section : HealthSummarySection.getOrderedValues(isRTLDirection)) {
            if (section.isEnabled()) {
                fragments.add(section.makeFragment());
            }
        }
    }

    /**
     * Gets the fragment at the designated index.
     *
     * @param index The index of the fragment in the associated ViewPager and the
     *              HealthSummaryPagerAdapter.
     * @return the fragment at the designated index.
     */
    @Override
    public Fragment getItem(int index) {
        return fragments.get(index);
    }

    /**
     * Gets the number of fragments displayed by this adapter.
     *
     * @return the number of fragments displayed by this adapter.
     */
    @Override
    public int getCount() { return fragments.size(); }
}
