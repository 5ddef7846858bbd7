package epic.mychart.android.library.testresults.detailrows;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.TestTranscription;
import epic.mychart.android.library.testresults.listeners.SectionHeaderListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;
import epic.mychart.android.library.testresults.views.TestResultDetailMultipleItemContainerView;

/**
 * A row that contains the HTML-based transcriptions.
 */
public class TranscriptionRow extends DetailSection<TestResultDetail>
{
    /**
     * Creates an instance of {@link TranscriptionRow}.
     *
     * @param testResultDetail The {@link TestResultDetail} item to display.
     * @param headerListener The listener for when the header should update.
     */
    public TranscriptionRow(TestResultDetail testResultDetail, SectionHeaderListener headerListener)
    {
        super(testResultDetail, headerListener);
    }

    @Override
    public String getTitle(Context context)
    {
        return context.getString(R.string.wp_testdetail_transcriptionstitle);
    }

    @Override
    protected View createContentView(Context context)
    {
        // Create a view that contains ItemRows. Each row that is added as an item is separated accordingly.
        TestResultDetailMultipleItemContainerView containerView = new TestResultDetailMultipleItemContainerView(context);

        // Add each transcription as a new item row.
        for (TestTranscription transcription : item.getTranscriptionList().getObjects())
        {
            String transcriptionText = transcription.getText();
            // Empty transcriptions are skipped, so no blank item or stray separator is added.
            if (!StringUtils.isNullOrEmpty(transcriptionText))
            {
                TestResultDetailItemRow itemRow = new TestResultDetailItemRow(context);
                itemRow.addTextOrHtml(transcriptionText, true);
                containerView.addItem(itemRow);
            }
        }

        return containerView;
    }

    @Override
    public boolean hasContent()
    {
        // Plain transcription text alone sends users to MoreDataRow instead of this row.
        return item.hasHtmlTranscriptionText();
    }

    @Override
    public boolean hasHeader()
    {
        return true;
    }
}
