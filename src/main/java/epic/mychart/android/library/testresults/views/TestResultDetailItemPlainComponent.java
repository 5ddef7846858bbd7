package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.InlineWebViewContainer;
import epic.mychart.android.library.testresults.TestComponent;
import epic.mychart.android.library.testresults.TestResultsFormatter;

/**
 * A class representing a result item (but not an overall result item) that appears as an stacked item
 * (vs {@link TestResultDetailItemGraphableComponent} that shows a graph of the value in comparison to range)
 */
public class TestResultDetailItemPlainComponent extends LinearLayout {
    /**
     * The stacked layout shows value, range and comments as separate rows, each hidden when empty.
     */
    private TextView nameUnitsText;
    private TextView valueText;
    private TextView stdRangeText;
    private TextView stdRangeLabel;
    private ImageView abnormalIcon;
    private FrameLayout commentsContainer;
    private RelativeLayout valueContainer;
    private RelativeLayout stdRangeContainer;

    public TestResultDetailItemPlainComponent(Context context) {
        super(context);
        initViews();
    }

    public TestResultDetailItemPlainComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        View rootView = inflate(getContext(), getItemLayoutId(), this);
        // Focusable so the row is read as one unit using the content description.
        setFocusable(true);
        abnormalIcon = (ImageView) rootView.findViewById(R.id.wp_testdetail_abnormal_icon);
        nameUnitsText = (TextView) rootView.findViewById(R.id.wp_testdetail_component_name_units);
        valueText = (TextView) rootView.findViewById(R.id.wp_testdetail_component_value);
        stdRangeLabel = (TextView) rootView.findViewById(R.id.wp_testdetail_component_stdrange_label);
        stdRangeText = (TextView) rootView.findViewById(R.id.wp_testdetail_component_stdrange);
        commentsContainer = (FrameLayout) rootView.findViewById(R.id.wp_testdetail_commentscontainer);
        valueContainer = (RelativeLayout) rootView.findViewById(R.id.wp_testdetail_value_container);
        stdRangeContainer = (RelativeLayout) rootView.findViewById(R.id.wp_testdetail_stdrange_container);
    }

    /**
     * Binds a {@link TestComponent} to this item with the connotations of a result item that appears as a stacked
     * non-graph item
     *
     * @param merged The {@link TestComponent} this item represents.
     */
    public void bind(TestComponent merged) {
        // Accessibility: this view tells the user the name and value of the test component.
        setContentDescription(TestResultsFormatter.buildComponentText(getContext() ,merged));

        // Show the abnormal indicator on abnormal items
        abnormalIcon.setVisibility(merged.isAbnormal() ? View.VISIBLE : View.GONE);

        nameUnitsText.setText(TestResultsFormatter.buildNameUnitsText(getContext(), merged));

        // An empty value hides its whole container, label included, rather than leaving a blank
        // row.
        if (!StringUtils.isNullOrEmpty(merged.getValue())) {
            valueText.setText(TestResultsFormatter.buildValueSpan(getContext(), merged));
        } else {
            valueContainer.setVisibility(GONE);
        }

        // The range row is driven by the range text only; numeric low and high values are not used
        // here.
        if (!StringUtils.isNullOrEmpty(merged.getFormattedRange())) {
            stdRangeText.setText(merged.getFormattedRange());
        } else {
            stdRangeContainer.setVisibility(GONE);
        }

        // HTML comments take precedence over plain text comments
        if (!StringUtils.isNullOrEmpty(merged.getHtmlComments())){
            // Only one comment kind is shown; both views append to the container, which is never
            // cleared on rebind.
            addHtmlComment(merged.getHtmlComments());
        } else if (!StringUtils.isNullOrEmpty(merged.getComponentComments())) { // Simple comments (not HTML -- we need to present in UI as non-HTML)
            addTextComment(merged.getComponentComments());
        } else {
            commentsContainer.setVisibility(GONE);
        }
    }

    private int getItemLayoutId() {
        return R.layout.wp_tes_test_detail_item_component_stack;
    }

    private void addHtmlComment(String html) {
        InlineWebViewContainer view = new InlineWebViewContainer(getContext());
        commentsContainer.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        view.loadHtml(html);
    }

    private void addTextComment(String text) {
        // Insert plain textview to display the text content
        TextView textView = new TextView(getContext());
        textView.setTextAppearance(getContext(), R.style.WP_Text_Body_Tertiary);
        textView.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
        textView.setText(text);
        commentsContainer.addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
    }
}
