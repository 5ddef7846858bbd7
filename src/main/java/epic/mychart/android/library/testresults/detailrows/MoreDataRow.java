package epic.mychart.android.library.testresults.detailrows;

import android.content.Context;
import android.view.View;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.listeners.SectionHeaderListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;

/**
 * A row that contains more data for a result, if any.
 */
public class MoreDataRow extends DetailSection<TestResultDetail>
{
    /**
     * Creates an instance of {@link MoreDataRow}.
     *
     * @param testResultDetail The {@link TestResultDetail} item to display.
     * @param headerListener The listener for when the header should update.
     */
    public MoreDataRow(TestResultDetail testResultDetail, SectionHeaderListener headerListener)
    {
        super(testResultDetail, headerListener);
    }

    @Override
    public String getTitle(Context context)
    {
        return context.getString(R.string.wp_testdetail_moredatatitle);
    }

    @Override
    protected View createContentView(Context context)
    {
        TestResultDetailItemRow itemRow = new TestResultDetailItemRow(context);
        itemRow.addText(context.getString(R.string.wp_testdetail_moredata));
        return itemRow;
    }

    @Override
    public boolean hasHeader()
    {
        return true;
    }

    @Override
    public boolean hasContent()
    {
        // We should show this row if any of these conditions are met:
        // - We have transcription text but no HTML transcriptions.
        // - We are an ECG.
        // - We have scans, but none are available to show inline.
        boolean shouldShowRow = item.hasTranscriptionText() && !item.hasHtmlTranscriptionText();
        shouldShowRow = shouldShowRow || item.isEcg();
        // A scan flag with a null or empty list means scans exist that cannot be shown inline.
        shouldShowRow = shouldShowRow || (item.hasScans() && (item.getScans() == null || item.getScans().getObjects().isEmpty()));
        return shouldShowRow;
    }
}
