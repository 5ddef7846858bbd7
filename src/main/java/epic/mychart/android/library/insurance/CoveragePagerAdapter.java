/*
 * Pager adapter whose only page is an InsuranceCardFragment built from the given coverage ID and
 * card HTML.
 */
package epic.mychart.android.library.insurance;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class CoveragePagerAdapter extends FragmentPagerAdapter {
    private final String coverageId;
    private final String coverageIdCard;

    public CoveragePagerAdapter(final FragmentManager fm, final String coverageId, final String coverageIdCard) {
        super(fm);

        this.coverageId = coverageId;
        this.coverageIdCard = coverageIdCard;
    }

    @Override
    public int getCount() {
        // The count is fixed at one, so getItem never needs to look at position.
        return 1;
    }

    @Override
    public Fragment getItem(int position) {
        return InsuranceCardFragment.newInstance(coverageId, coverageIdCard);
    }
}
