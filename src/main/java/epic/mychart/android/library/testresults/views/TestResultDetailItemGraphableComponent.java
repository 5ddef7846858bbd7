package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.InlineWebViewContainer;
import epic.mychart.android.library.testresults.TestComponent;
import epic.mychart.android.library.testresults.TestResultsFormatter;

/**
 * A class representing a result item that uses the {@link TestResultComponentView} component.
 */
public class TestResultDetailItemGraphableComponent extends RelativeLayout {
    /**
     * Animation state lives in the graph; this item only decides whether to animate.
     */
    private TestResultComponentView graph;
    private TextView nameUnitsText;
    private FrameLayout commentsContainer;
    private ImageView abnormalIcon;

    /**
     * Rebinding a recycled item skips the grow animation so the graph does not replay.
     */
    private boolean hasBound;

    public TestResultDetailItemGraphableComponent(Context context) {
        super(context);
        initViews();
    }

    public TestResultDetailItemGraphableComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        View rootView = inflate(getContext(), getItemLayoutId(), this);
        // Focusable so accessibility reads the whole row through the content description set in
        // bind.
        setFocusable(true);
        graph = (TestResultComponentView) rootView.findViewById(R.id.wp_testdetail_component_graph);
        commentsContainer = (FrameLayout) rootView.findViewById(R.id.wp_testdetail_commentscontainer);
        abnormalIcon = (ImageView) rootView.findViewById(R.id.wp_testdetail_abnormal_icon);
        nameUnitsText = (TextView) rootView.findViewById(R.id.wp_testdetail_component_name_units);

        hasBound = false;
    }

    /**
     * Binds a {@link TestComponent} to this item.
     *
     * @param merged The {@link TestComponent} this item represents.
     */
    public void bind(TestComponent merged) {
        // Accessibility: this view tells the user the name and value of the test component.
        setContentDescription(TestResultsFormatter.buildComponentText(getContext(), merged));
        // The graph must bind before hasBound flips, or the first bind would not animate either.
        graph.bindComponent(merged, !hasBound);// Only animate on the first bind
        hasBound = true;

        abnormalIcon.setVisibility(merged.isAbnormal() ? View.VISIBLE : View.GONE);

        nameUnitsText.setText(TestResultsFormatter.buildNameUnitsText(getContext(),merged));

        commentsContainer.removeAllViews();
        commentsContainer.setVisibility(VISIBLE);
        // HTML comments take precedence over plain text comments
        if (!StringUtils.isNullOrEmpty(merged.getHtmlComments())) {
            // Old comment views are cleared and the container shown on each bind, so a recycled
            // item can be bound again.
            addHtmlComment(merged.getHtmlComments());
        } else if (!StringUtils.isNullOrEmpty(merged.getComponentComments())){
            addTextComment(merged.getComponentComments());
        } else {
            commentsContainer.setVisibility(GONE);
        }
    }

    private int getItemLayoutId() {
        return R.layout.wp_tes_test_detail_item_component_graph;
    }

    private void addHtmlComment(String html) {
        // The view is added before the HTML loads, so it has layout parameters when content
        // arrives.
        InlineWebViewContainer view = new InlineWebViewContainer(getContext());
        commentsContainer.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        view.loadHtml(html);
    }

    // Insert text-based comment
    private void addTextComment(String text) {
        TextView textView = new TextView(getContext());
        textView.setTextAppearance(getContext(), R.style.WP_Text_Body_Tertiary);
        textView.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
        textView.setText(text);
        commentsContainer.addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
    }
}
