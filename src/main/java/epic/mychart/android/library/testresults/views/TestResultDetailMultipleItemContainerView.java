/*
 * Stacks child views vertically at full width, with an 8 dp gap above every child except the
 * first.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import epic.mychart.android.library.utilities.ViewUtil;

public class TestResultDetailMultipleItemContainerView extends LinearLayout {

    // For Inflation through XML
    @SuppressWarnings("unused")
    public TestResultDetailMultipleItemContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    // For In Java UI Creation
    public TestResultDetailMultipleItemContainerView(Context context) {
        super(context);
        initLayout();
    }

    private void initLayout() {
        setOrientation(LinearLayout.VERTICAL);
    }


    /**
     * The top margin is added only when children already exist, so the first item sits flush; for
     * example, a second or third item gets 8 dp converted to pixels for the screen density and
     * truncated to an int.
     */
    public void addItem(View v) {
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (getChildCount() != 0) {
            params.topMargin = (int) ViewUtil.dpToPx(getContext(), 8);
        }
        addView(v, params);
    }
}
