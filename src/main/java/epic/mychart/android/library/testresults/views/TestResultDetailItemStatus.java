package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;

/*
 * A class representing a row below the Test Details header which shows a status or message on the top of the result item component.
 */
public class TestResultDetailItemStatus extends FrameLayout {
    /**
     * A single text line; setStatus replaces the text and never hides the row.
     */
    private TextView statusText;

    public TestResultDetailItemStatus(Context context) {
        super(context);
        initViews();
    }

    public TestResultDetailItemStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        View rootView = inflate(getContext(), getItemLayoutId(), this);
        statusText = (TextView) rootView.findViewById(R.id.wp_testdetail_status);
    }

    /**
     * Sets the displayed status of this Status view.
     *
     * @param status The status text to display.
     */
    public void setStatus(String status) {
        // Null or empty text leaves an empty row visible.
        statusText.setText(status);
    }

    private int getItemLayoutId() {
        return R.layout.wp_tes_test_detail_item_status;
    }
}
