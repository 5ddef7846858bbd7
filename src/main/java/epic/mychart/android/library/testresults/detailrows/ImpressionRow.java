package epic.mychart.android.library.testresults.detailrows;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.listeners.SectionHeaderListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;

/**
 * A row that contains the non-HTML impression.
 */
public class ImpressionRow extends DetailSection<TestResultDetail>
{
    /**
     * Creates an instance of {@link ImpressionRow}.
     *
     * @param testResultDetail The {@link TestResultDetail} item to display.
     * @param headerListener The listener for when the header should update.
     */
    public ImpressionRow(TestResultDetail testResultDetail, SectionHeaderListener headerListener)
    {
        super(testResultDetail, headerListener);
    }

    @Override
    public String getTitle(Context context)
    {
        return context.getString(R.string.wp_testdetail_impressiontitle);
    }

    @Override
    protected View createContentView(Context context)
    {
        TestResultDetailItemRow itemRow = new TestResultDetailItemRow(context);
        itemRow.addText(item.getImpression());
        return itemRow;
    }

    @Override
    public boolean hasContent()
    {
        // This hides whenever an HTML narrative impression exists, so the two impression rows
        // never show together.
        return StringUtils.isNullOrEmpty(item.getHtmlNarrativeImpression()) && !StringUtils.isNullOrEmpty(item.getImpression());
    }

    @Override
    public boolean hasHeader()
    {
        return true;
    }
}
