package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.Session;

/**
 * Holder for section TextViews
 */
public class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
    private TextView headerView;

    public SectionHeaderViewHolder(View itemView) {
        super(itemView);
        // The layout must contain this id or the next line throws.
        headerView = (TextView)itemView.findViewById(R.id.wp_section_header_view_holder);
        headerView.setTextColor(Session.getServerQuaternaryColor());
    }

    /**
     * Sets the header label with no padding.
     */
    public void setHeader(String label) {
        setHeaderWithPadding(label, 0);
    }

    /**
     * Sets the header label with default padding.
     */
    public void setHeaderWithContextPadding(String label, Context context) {
        // The dimension is rounded to whole pixels, since setPadding takes an int.
        int defaultPadding = Math.round(context.getResources().getDimension(R.dimen.wp_general_padding));
        setHeaderWithPadding(label, defaultPadding);
    }

    /**
     * Sets the header label with a custom top padding.
     */
    public void setHeaderWithPadding(String label, int padding) {
        headerView.setText(label);
        // Only the top padding is set; left, right and bottom are reset to 0 on every call.
        headerView.setPadding(0, padding, 0, 0);
    }
}
