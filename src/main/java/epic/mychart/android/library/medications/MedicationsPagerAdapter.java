/*
 * Supplies one view-pager page per community medication entry, building each page as a list
 * fragment that receives its entry, the page count and the shared failed-organization list.
 */
package epic.mychart.android.library.medications;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.List;

public class MedicationsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    private List<CommunityMedication> medications;
    private List<OrganizationInfo> organizations;

    public MedicationsPagerAdapter(FragmentManager fm, List<CommunityMedication> medications, List<OrganizationInfo> organizations) {
        super(fm);
        this.medications = medications;
        this.organizations = organizations;
    }

    @Override
    public Fragment getItem(int position) {
        // Passing the page count as the tab size lets a page with no medications choose the
        // per-organization empty message when there is more than one page.
        return MedicationListFragment.newInstance(medications.get(position), getCount(), organizations);
    }

    @Override
    public int getCount() {
        return medications.size();
    }
}
