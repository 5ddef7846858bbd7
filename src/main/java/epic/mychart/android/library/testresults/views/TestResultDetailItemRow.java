package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.InlineWebViewContainer;

/**
 * A {@link CardView} class representing a row below the Test Details header.
 */
public class TestResultDetailItemRow extends CardView {
    /**
     * Every added piece stacks vertically in this layout in call order.
     */
    private LinearLayout rowLayout;

    public TestResultDetailItemRow(Context context) {
        super(context);
        initViews();
    }

    public TestResultDetailItemRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        View rootView = inflate(getContext(), getItemLayoutId(), this);
        rowLayout = (LinearLayout) rootView.findViewById(R.id.wp_testdetail_row_linearlayout);

        // Set up spacing and Card attributes
        setRadius(0);
        setUseCompatPadding(true);
        setPreventCornerOverlap(true);
    }

    /**
     * Adds a plain text string into the row.
     *
     * @param text Plain text to add.
     */
    public void addText(String text){
        addTextOrHtml(text, false);
    }

    /**
     * Adds plain text or html into the row.
     *
     * @param textOrHtml Text or Html Body to add.
     * @param isHtml Flag for if content is HTML or not.
     */
    public void addTextOrHtml(String textOrHtml, boolean isHtml){
        addTextWithFooter(textOrHtml, isHtml, null);
    }

    /**
     * Adds text or html into a row with the footer text below.
     *
     * @param textOrHtml Text or Html Body to add.
     * @param isHtml Flag for if content is HTML or not.
     * @param footerText Text for the footer
     */
    public void addTextWithFooter(String textOrHtml, boolean isHtml, String footerText) {
        addSection(textOrHtml, isHtml, footerText, null);
    }

    /**
     * Adds text or html into a row with the header text above and footer text below.
     *
     * @param textOrHtml Text or Html Body to add.
     * @param isHtml Flag for if content is HTML or not.
     * @param footerText Text for the footer
     * @param headerText Text for the header
     */
    public void addSection(String textOrHtml, boolean isHtml, String footerText, String headerText) {
        // Header and footer are optional and skipped when null or empty; the body is always added,
        // even when empty.
        if (!StringUtils.isNullOrEmpty(headerText)) {
            addStyledText(headerText, R.style.WP_Text_Subhead_Secondary);
        }

        if(isHtml) {
            addHtmlBody(textOrHtml);
        } else{
            addStyledText(textOrHtml, R.style.WP_Text_Body);
        }

        if (!StringUtils.isNullOrEmpty(footerText)) {
            addStyledText(footerText, R.style.WP_Text_Subhead_Secondary);
        }
    }

    /**
     * Adds a custom view to the row.
     *
     * @param view The view to add.
     */
    public void addRowView(View view) {
        // Each child takes the full width and its own height, so the row grows with its content.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rowLayout.addView(view, params);
    }

    private void addHtmlBody(String html) {
        // Added before loadHtml so the web view is attached when content arrives.
        final InlineWebViewContainer container = new InlineWebViewContainer(getContext());
        addRowView(container);
        container.loadHtml(html);
    }

    private void addStyledText(String text, int styleId) {
        final TextView view = new TextView(getContext());
        view.setTextAppearance(getContext(), styleId);
        view.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
        view.setText(text);
        addRowView(view);
    }

    private int getItemLayoutId(){
        return R.layout.wp_tes_test_detail_item_row;
    }
}
