/*
 * Supplies one PatientFragment per ViewPager page, built from Session.getPatientAccess at that
 * position. The count is fixed when the adapter is constructed, so it should match the patients
 * the session holds.
 */
package epic.mychart.android.library.springboard;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.Session;

/**
 * Adapter to bind patient fragments to a ViewPager.
 */
public class PatientPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    private int count;

    public PatientPagerAdapter(int count, FragmentManager fm) {
        super(fm);
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        PatientAccess patientAccess = Session.getPatientAccess(position);
        return PatientFragment.newInstance(patientAccess);
    }

    @Override
    public int getCount() {
        return count;
    }
}
