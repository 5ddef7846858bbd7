package epic.mychart.android.library.testresults.detailrows;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.images.ImageLoader;
import epic.mychart.android.library.testresults.TestComment;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.listeners.SectionHeaderListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;
import epic.mychart.android.library.testresults.views.TestResultDetailItemSpoken;
import epic.mychart.android.library.testresults.views.TestResultDetailMultipleItemContainerView;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextHelper;

/**
 * Comment section class for the TestResultDetail activity to help show a test's comment information.
 *
 */
public class CommentSection extends DetailSection<TestResultDetail> {
    /**
     * CommentSection constructor
     *
     * @param item The item associated with the detail section
     */
    public CommentSection(TestResultDetail item, SectionHeaderListener listener) {
        super(item, listener);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_commenttitle);
    }

    @Override
    protected View createContentView(Context context) {
        // Loop through the comments - for each one, add an item to the verticalLayout holding the comment information.
        TestResultDetailMultipleItemContainerView commentContainerView = new TestResultDetailMultipleItemContainerView(context);
        for (TestComment comment : item.getComments().getObjects()) {
            // Skip comments that don't have text.
            String commentText = comment.getText();
            if (StringUtils.isNullOrEmpty(commentText)) {
                continue;
            }

            // Comments that aren't loadable get a regular text row.
            if (!ImageLoader.isLoadable(comment)) {
                TestResultDetailItemRow commentView = new TestResultDetailItemRow(context);
                String footerText = null;
                if (comment.getViewedDate() != null) {
                    // The footer shows when the comment was viewed.
                    String dateString = DateUtil.formatDate(context, comment.getViewedDate());
                    String timeString = DateUtil.formatStyled(context, comment.getViewedDate(), DateUtil.DateStyle.TIME);
                    // Uses the RTL-aware helper so the date and time are placed correctly in
                    // right-to-left layouts.
                    footerText = TextHelper.getRtlAwareString(context, R.string.wp_testdetail_commmentviewed, dateString, timeString);
                }
                commentView.addTextWithFooter(commentText, false, footerText);
                commentContainerView.addItem(commentView);
            } else {
                TestResultDetailItemSpoken commentView = new TestResultDetailItemSpoken(context);
                commentView.bind(comment);
                commentContainerView.addItem(commentView);
            }
        }

        return commentContainerView;
    }

    @Override
    public boolean hasContent() {
        // True only if at least one comment has text, which matches the skip rule in
        // createContentView so the section is never shown empty.
        if (item.getComments() == null || !item.getComments().hasObjects()) {
            return false;
        } else {
            for (TestComment comment : item.getComments().getObjects()) {
                // As soon as we find a comment with text, we can return true.
                if (!StringUtils.isNullOrEmpty(comment.getText())) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean hasHeader() {
        return true;
    }
}
