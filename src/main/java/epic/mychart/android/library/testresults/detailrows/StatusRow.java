package epic.mychart.android.library.testresults.detailrows;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.views.TestResultDetailItemStatus;

/**
 * A row that contains a status for result, if any.
 */
public class StatusRow extends DetailSection<TestResultDetail>
{
    /**
     * Creates an instance of {@link StatusRow}.
     *
     * @param testResultDetail The {@link TestResultDetail} item to display.
     */
    public StatusRow(TestResultDetail testResultDetail)
    {
        // No header listener is passed because this row never has a header.
        super(testResultDetail);
    }

    @Override
    protected View createContentView(Context context)
    {
        TestResultDetailItemStatus statusRowView = new TestResultDetailItemStatus(context);
        statusRowView.setStatus(item.getStatus());
        return statusRowView;
    }

    @Override
    public boolean hasHeader()
    {
        return false;
    }

    @Override
    public boolean hasContent()
    {
        // An empty status hides the row entirely, with no placeholder.
        return !StringUtils.isNullOrEmpty(item.getStatus());
    }

    @Override
    public String getTitle(Context context)
    {
        return null;
    }
}
