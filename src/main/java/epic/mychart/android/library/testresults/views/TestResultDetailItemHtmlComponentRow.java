package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.InlineWebViewContainer;

/**
 * A class representing a row below the Test Details header meant to hold HTML content.
 */
public class TestResultDetailItemHtmlComponentRow extends RelativeLayout {
    /**
     * Comment bodies are appended here; nothing removes them, so repeated setRow calls stack their
     * bodies.
     */
    private FrameLayout container;
    private TextView header;

    public TestResultDetailItemHtmlComponentRow(Context context) {
        super(context);
        initViews();
    }

    public TestResultDetailItemHtmlComponentRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        View rootView = inflate(getContext(), getItemLayoutId(), this);
        header = (TextView) rootView.findViewById(R.id.wp_testdetail_header);
        container = (FrameLayout) rootView.findViewById(R.id.wp_testdetail_container);
    }

    /**
     * Sets the text for this row, adding the given plain text into the container.
     *
     * @param headerText The text for the header for this component.
     * @param bodyComment The plain text for the body of the row.
     */
    public void setRow(CharSequence headerText, String bodyComment){
        // Plain-text shortcut; the body goes in as unparsed text.
        setRowWithMode(headerText, bodyComment, false);
    }

    /**
     * Sets the text for this row, adding the given HTML or plain text into the container.
     *
     * @param headerText The text for the header for this component.
     * @param bodyComment The text for the body of the row.
     * @param isHtml Whether or not the body of the row is HTML or plain text.
     */
    public void setRowWithMode(CharSequence headerText, String bodyComment, boolean isHtml) {
        header.setText(headerText);
        // The isHtml flag alone decides rendering; nothing inspects the string itself.
        if(isHtml) {
            addHtmlComment(bodyComment);
        } else {
            addTextComment(bodyComment);
        }
    }

    private void addHtmlComment(String html) {
        // Same setup as the component items: add to the container first, then load the HTML.
        InlineWebViewContainer view = new InlineWebViewContainer(getContext());
        container.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        view.loadHtml(html);
    }

    // Insert text comment
    private void addTextComment(String text) {
        TextView textView = new TextView(getContext());
        // Uses the Body style, while the component items use Body_Tertiary for their comments.
        textView.setTextAppearance(getContext(), R.style.WP_Text_Body);
        textView.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
        textView.setText(text);
        container.addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    private int getItemLayoutId(){
        return R.layout.wp_tes_test_detail_item_html_component_row;
    }
}
