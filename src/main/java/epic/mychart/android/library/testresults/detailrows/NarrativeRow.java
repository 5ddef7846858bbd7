package epic.mychart.android.library.testresults.detailrows;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.listeners.SectionHeaderListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;

/**
 * A row that contains the non-HTML narrative.
 */
public class NarrativeRow extends DetailSection<TestResultDetail>
{
    /**
     * Creates an instance of {@link NarrativeRow}.
     *
     * @param testResultDetail The {@link TestResultDetail} item to display.
     * @param headerListener The listener for when the header should update.
     */
    public NarrativeRow(TestResultDetail testResultDetail, SectionHeaderListener headerListener)
    {
        super(testResultDetail, headerListener);
    }

    @Override
    public String getTitle(Context context)
    {
        return context.getString(R.string.wp_testdetail_narrativetitle);
    }

    @Override
    protected View createContentView(Context context)
    {
        TestResultDetailItemRow itemRow = new TestResultDetailItemRow(context);
        // The narrative is shown as plain text, unlike the HTML rows.
        itemRow.addText(item.getNarrative());
        return itemRow;
    }

    @Override
    public boolean hasContent()
    {
        // This is suppressed whenever an HTML narrative impression exists, which takes precedence
        // over the plain narrative.
        return StringUtils.isNullOrEmpty(item.getHtmlNarrativeImpression()) && !StringUtils.isNullOrEmpty(item.getNarrative());
    }

    @Override
    public boolean hasHeader()
    {
        return true;
    }
}
