package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import epic.mychart.android.library.R;

/**
 * A class representing a row holding a single action button.
 */
public class TestResultDetailItemAction extends FrameLayout {
    /**
     * Taken from the inflated layout; a missing id leaves it null and the listener setter then
     * throws.
     */
    private Button button;

    public TestResultDetailItemAction(Context context) {
        super(context);
        initViews();
    }

    public TestResultDetailItemAction(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // Inflation attaches the layout to this FrameLayout, so rootView is this view itself.
        View rootView = inflate(getContext(), getItemLayoutId(), this);
        button = (Button) rootView.findViewById(R.id.wp_testdetail_action_button);
    }

    /**
     * Sets the action for this Action button when it is clicked.
     */
    public void setOnActionClickListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    private int getItemLayoutId() {
        return R.layout.wp_tes_test_detail_item_action;
    }
}
