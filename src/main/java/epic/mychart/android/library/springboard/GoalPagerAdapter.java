/*
 * Supplies a view pager with one page per goal, building each page's fragment on demand from the
 * goal at that position.
 */
package epic.mychart.android.library.springboard;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import epic.mychart.android.library.clinical.Goal;

import java.util.List;

/**
 * Adapter that provides a paged set of Goal views.
 */

public class GoalPagerAdapter extends FragmentStatePagerAdapter {
    private final List<Goal> goals;

    public GoalPagerAdapter(FragmentManager fragmentManager, List<Goal> goals) {
        super(fragmentManager);

        this.goals = goals;
    }

    @Override
    public int getCount() {
        // Read live from the list held by reference, so later changes to that list change the page
        // count.
        return goals.size();
    }

    @Override
    public Fragment getItem(int position) {
        return GoalFragment.newInstance(goals.get(position));
    }
}
