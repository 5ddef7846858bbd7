package epic.mychart.android.library.testresults.detailrows;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;

/**
 * A row that displays a "No info" type message in the case that a test result has no displayable information at all.
 */
public class EmptyInfoRow extends DetailSection<Integer>
{
    /**
     * Creates an instance of {@link EmptyInfoRow}.
     *
     * @param visibleRowCount The count of visible rows to determine whether or not this should be shown. If it's zero, then we show the content.
     */
    public EmptyInfoRow(Integer visibleRowCount)
    {
        // The item here is a visible-row count rather than a result, and there is no header
        // listener.
        super(visibleRowCount);
    }

    @Override
    protected View createContentView(Context context)
    {
        TextView infoView = new TextView(context);
        infoView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        infoView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        infoView.setTextAppearance(context, R.style.WP_Text_Subhead_Secondary);
        infoView.setText(context.getText(R.string.wp_testdetail_no_information));
        return infoView;
    }

    @Override
    public boolean hasHeader()
    {
        return false;
    }

    @Override
    public boolean hasContent()
    {
        // The row is shown only when no other row is visible; auto-unboxing throws if the count is
        // null.
        return item == 0;
    }

    @Override
    public String getTitle(Context context)
    {
        return null;
    }
}
