package epic.mychart.android.library.testresults.detailrows;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.testresults.TestComponent;
import epic.mychart.android.library.testresults.listeners.SectionHeaderListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemHtmlComponentRow;

/**
 * A section for a single component whose value is HTML. The row view carries the component name
 * as its own header, followed by the HTML value and then the component's comments.
 */
public class HtmlComponentRow extends DetailSection<TestComponent>
{
    /**
     * Creates an instance of {@link HtmlComponentRow}.
     *
     * @param component The {@link TestComponent} with an HTML value to display.
     * @param headerListener The listener for when the header should update.
     */
    public HtmlComponentRow(TestComponent component, SectionHeaderListener headerListener)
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
        TestResultDetailItemHtmlComponentRow row = new TestResultDetailItemHtmlComponentRow(context);
        row.setRowWithMode(item.getName(), item.getHtmlValue(), true);
        // HTML comments are preferred over the plain ones when both are sent.
        if (!StringUtils.isNullOrEmpty(item.getHtmlComments()))
        {
            row.setRowWithMode(item.getName(), item.getHtmlComments(), true);
        }
        else if (!StringUtils.isNullOrEmpty(item.getComponentComments()))
        {
            row.setRow(item.getName(), item.getComponentComments());
        }
        return row;
    }

    @Override
    public boolean hasContent()
    {
        return !StringUtils.isNullOrEmpty(item.getHtmlValue());
    }

    @Override
    public boolean hasHeader()
    {
        // The row view shows the component name itself.
        return false;
    }
}
