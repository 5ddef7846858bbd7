package epic.mychart.android.library.testresults.detailrows;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.InlineWebViewContainer;
import epic.mychart.android.library.testresults.TestComponent;
import epic.mychart.android.library.testresults.listeners.SectionHeaderListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemHtmlComponentRow;
import epic.mychart.android.library.testresults.views.TestResultDetailSectionHeader;
import epic.mychart.android.library.utilities.Session;

/// A row that displays an HTML-based result value, with an optional reference range and then optional comments.
public class ResultRangeCommentsRow extends DetailSection<TestComponent>
{
    /// Creates an instance of {@link ResultRangeCommentsRow}.
    public ResultRangeCommentsRow(TestComponent component, SectionHeaderListener headerListener)
    {
        super(component, headerListener);
    }

    @Override
    public String getTitle(Context context)
    {
        return item.getName();
    }

    @Override
    protected View createContentView(Context context)
    {
        // Create a container to hold the components.
        LinearLayout container = createDividedLayout(context);
        // Every child row shares these match-width, wrap-height params, so rows stack vertically
        // at their natural height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Create the web view for the result value.
        InlineWebViewContainer webViewContainer = new InlineWebViewContainer(context);
        container.addView(webViewContainer, params);
        // The HTML is loaded after the web view is attached to the container; hasContent only lets
        // this row through when the HTML value is non-empty.
        webViewContainer.loadHtml(item.getHtmlValue());
        // getDimension returns pixels as a float, so the cast truncates; for example 16.5 becomes
        // 16.
        int margin = (int)context.getResources().getDimension(R.dimen.wp_general_margin);
        webViewContainer.setPadding(margin, margin, margin, margin);

        // Create the row for the reference range.
        String formattedRange = item.getFormattedRange();
        // The range row is skipped for both null and "" ranges, so no empty header-only row is
        // added.
        if (!StringUtils.isNullOrEmpty(formattedRange))
        {
            TestResultDetailItemHtmlComponentRow rangeRow = new TestResultDetailItemHtmlComponentRow(context);
            rangeRow.setRow(context.getString(R.string.wp_testdetail_rangeheader), formattedRange);
            container.addView(rangeRow, params);
        }

        // Create the row for the comments.
        String comments = null;
        boolean isHtml = false;
        // HTML comments win over plain component comments; when both are present, only the HTML
        // ones are shown.
        if (!StringUtils.isNullOrEmpty(item.getHtmlComments()))
        {
            comments = item.getHtmlComments();
            isHtml = true;
        }
        else if (!StringUtils.isNullOrEmpty(item.getComponentComments()))
        {
            comments = item.getComponentComments();
        }

        // comments stays null only when both sources are null or empty, so this one check covers
        // all of those cases.
        if (comments != null)
        {
            TestResultDetailItemHtmlComponentRow commentRow = new TestResultDetailItemHtmlComponentRow(context);
            // isHtml tells the row whether to render the comments as HTML or as plain text.
            commentRow.setRowWithMode(context.getString(R.string.wp_testdetail_commentsheader), comments, isHtml);
            container.addView(commentRow, params);
        }

        // Add the container to a card view.
        CardView cardView = new CardView(context);
        // Zero radius gives square corners; compat padding keeps the card shadow space the same on
        // all API levels.
        cardView.setRadius(0f);
        cardView.setUseCompatPadding(true);
        cardView.setPreventCornerOverlap(true);
        cardView.addView(container, CardView.LayoutParams.MATCH_PARENT, CardView.LayoutParams.WRAP_CONTENT);

        return cardView;
    }

    @Override
    public TestResultDetailSectionHeader createHeader(Context context)
    {
        // Override the base method for this row to add a subtitle to the header.
        TestResultDetailSectionHeader header = new TestResultDetailSectionHeader(context, getListener());

        // Get the title & subtitle.
        String title = getTitle(context);
        // The subtitle is the unit, so results without a unit get a plain title header.
        String subtitle = getSubtitle();

        // Set the title if we only have that.
        if (StringUtils.isNullOrEmpty(subtitle))
        {
            header.setHeaderText(title, shouldShowDivider());
        }
        else
        {
            // Otherwise, set the spannable to format both.
            String fullTitle = title + ' ' + subtitle;
            SpannableStringBuilder spannableString = new SpannableStringBuilder(fullTitle);

            // Create all of the spans first.
            TextAppearanceSpan titleSpan = new TextAppearanceSpan(context, R.style.WP_Text_Callout_Header);
            TextAppearanceSpan subtitleSpan = new TextAppearanceSpan(context, R.style.WP_Text_Subhead_Secondary);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Session.getServerQuaternaryColor());

            // Assign the title span.
            spannableString.setSpan(titleSpan, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Assign the title text color.
            spannableString.setSpan(colorSpan, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Assign the subtitle span.
            spannableString.setSpan(subtitleSpan, title.length(), fullTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The divider flag is passed through both branches, so an abnormal result shows it
            // whether or not there is a unit.
            header.setHeaderSpannable(spannableString, shouldShowDivider());
        }

        return header;
    }

    @Override
    public boolean hasHeader()
    {
        return true;
    }

    @Override
    public boolean hasContent()
    {
        // The card is only shown when there is an HTML value, even if a range or comments exist.
        return !StringUtils.isNullOrEmpty(item.getHtmlValue());
    }

    @Override
    public boolean shouldShowDivider()
    {
        // Only show the divider if the result is abnormal.
        return item.isAbnormal();
    }


    /**
     * Gets the string that should be displayed in the header as the subtitle.
     */
    public String getSubtitle()
    {
        return item.getUnit();
    }
}
