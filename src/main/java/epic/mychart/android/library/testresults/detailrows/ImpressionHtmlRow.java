package epic.mychart.android.library.testresults.detailrows;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.listeners.SectionHeaderListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;

/**
 * A row that contains the HTML-based impression.
 */
public class ImpressionHtmlRow extends DetailSection<TestResultDetail>
{
    /**
     * Creates an instance of {@link ImpressionHtmlRow}.
     *
     * @param testResultDetail The {@link TestResultDetail} item to display.
     * @param headerListener The listener for when the header should update.
     */
    public ImpressionHtmlRow(TestResultDetail testResultDetail, SectionHeaderListener headerListener)
    {
        super(testResultDetail, headerListener);
    }

    @Override
    public String getTitle(Context context)
    {
        return context.getString(R.string.wp_testdetail_htmlnarrativeimpressiontitle);
    }
    @Override
    protected View createContentView(Context context)
    {
        TestResultDetailItemRow itemRow = new TestResultDetailItemRow(context);
        // The impression text is always passed with the HTML flag set to true.
        itemRow.addTextOrHtml(item.getHtmlNarrativeImpression(), true);
        return itemRow;
    }

    @Override
    public boolean hasContent()
    {
        // This is the counterpart of ImpressionRow and NarrativeRow, which both hide when this
        // HTML impression is non-empty.
        return !StringUtils.isNullOrEmpty(item.getHtmlNarrativeImpression());
    }

    @Override
    public boolean hasHeader()
    {
        return true;
    }
}
