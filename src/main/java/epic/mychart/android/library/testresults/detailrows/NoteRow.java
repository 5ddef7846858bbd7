package epic.mychart.android.library.testresults.detailrows;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.listeners.SectionHeaderListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;

/**
 * A row that contains a note regarding a result, if any.
 */
public class NoteRow extends DetailSection<TestResultDetail>
{
    /**
     * Creates an instance of {@link NoteRow}.
     *
     * @param testResultDetail The {@link TestResultDetail} item to display.
     * @param headerListener The listener for when the header should update.
     */
    public NoteRow(TestResultDetail testResultDetail, SectionHeaderListener headerListener)
    {
        super(testResultDetail, headerListener);
    }

    @Override
    public String getTitle(Context context)
    {
        return context.getString(R.string.wp_testdetail_notetitle);
    }

    @Override
    protected View createContentView(Context context)
    {
        TestResultDetailItemRow itemRow = new TestResultDetailItemRow(context);
        itemRow.addText(item.getResultNote());
        return itemRow;
    }

    @Override
    public boolean hasContent()
    {
        // Notes are plain text, shown only when non-empty.
        return !StringUtils.isNullOrEmpty(item.getResultNote());
    }

    @Override
    public boolean hasHeader()
    {
        return true;
    }
}
