/*
 * Builds the addenda section of a test result's detail page. Each addendum that has text becomes a
 * row showing that text plus an optional footer with the signer's name and the signing date and
 * time. When the detail has HTML addenda text, the HTML list is used and rows are told the text is
 * HTML; otherwise the plain list is used. The section always has a header, and it reports content
 * when either kind of addenda text exists.
 */
package epic.mychart.android.library.testresults.detailrows;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultAddenda;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.listeners.SectionHeaderListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;
import epic.mychart.android.library.testresults.views.TestResultDetailMultipleItemContainerView;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextHelper;

/**
 * AddendaSection class for the TestResultDetail activity to help show the test's addenda.
 *
 */
public class AddendaSection extends DetailSection<TestResultDetail> {
    /**
     * AddendaSection constructor
     *
     * @param item The item associated with the detail section
     */
    public AddendaSection(TestResultDetail item, SectionHeaderListener listener) {
        super(item, listener);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_addendatitle);
    }

    @Override
    protected View createContentView(Context context) {
        TestResultDetailMultipleItemContainerView view = new TestResultDetailMultipleItemContainerView(context);

        // The list is chosen once for the whole section, so HTML and plain addenda are never mixed
        // in one section.
        boolean hasHtmlAddenda = item.hasHtmlAddendaText();

        // Loop through the addenda - for each one, add an item to the verticalLayout holding the addendum information.
        for (TestResultAddenda addenda : (hasHtmlAddenda ? item.getHtmlAddenda() : item.getAddenda()).getObjects()) {
            String addendumText = addenda.getText();
            // Addenda without text are skipped, even when they carry a signer or a date.
            if (StringUtils.isNullOrEmpty(addendumText)) {
                continue;
            }

            StringBuilder builder = new StringBuilder();
            if (!TextHelper.isNullOrEmpty(addenda.getName())) {
                builder.append(context.getString(R.string.wp_testdetail_addendumsignedby, addenda.getName()));
            }
            String dateTime = null;
            if (addenda.getDateTime() != null) {
                String dateString = DateUtil.formatDate(context, addenda.getDateTime());
                String timeString = DateUtil.formatStyled(context, addenda.getDateTime(), DateUtil.DateStyle.TIME);
                dateTime = context.getString(R.string.wp_testdetail_addendumsigneddatetime, dateString, timeString);
                // The newline is added only when a signer line is already there, so a date on its
                // own has no leading blank line.
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(dateTime);
            }

            TestResultDetailItemRow addendumView = new TestResultDetailItemRow(context);

            // An empty footer is passed as null rather than as an empty string, so a row with no
            // signer and no date gets no footer.
            if (builder.length() > 0) {
                addendumView.addSection(addendumText, hasHtmlAddenda, null, builder.toString());
            } else {
                addendumView.addSection(addendumText, hasHtmlAddenda, null, null);
            }
            view.addItem(addendumView);
        }

        return view;
    }

    @Override
    public boolean hasContent() {
        // The same two checks that choose the list above decide whether the section is present.
        return item.hasHtmlAddendaText() || item.hasAddendaText();
    }

    @Override
    public boolean hasHeader() {
        return true;
    }
}
