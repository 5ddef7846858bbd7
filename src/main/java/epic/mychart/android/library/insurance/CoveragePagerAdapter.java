package epic.mychart.android.library.insurance;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.f;
import androidx.fragment.app.i;

/**
 * Adapter with a single page showing the coverage's insurance card.
 */
public class CoveragePagerAdapter extends i {
    private final String coverageId;
    private final String coverageIdCard;

    public CoveragePagerAdapter(final f fm, final String coverageId, final String coverageIdCard) {
        super(fm);

        this.coverageId = coverageId;
        this.coverageIdCard = coverageIdCard;
    }

    @Override
    public int b() {
        // Always one page.
        return 1;
    }

    @Override
    public Fragment a(int position) {
        return InsuranceCardFragment.newInstance(coverageId, coverageIdCard);
    }
}
