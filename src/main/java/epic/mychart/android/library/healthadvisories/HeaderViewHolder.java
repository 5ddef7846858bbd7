package epic.mychart.android.library.healthadvisories;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.Session;

/**
 * Displays the header or segment labels, in the context of the Health Advisory list.
 */
public class HeaderViewHolder extends RecyclerView.ViewHolder {

    private TextView header;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        header = itemView.findViewById(R.id.wp_HealthAdvisories_Header);
    }

    /**
     * Binds the label to a view.
     * @param labelStringId The ID of the label string to be displayed
     */
    public void bindHeader(int labelStringId) {
        header.setText(labelStringId);
        header.setTextColor(Session.getServerQuaternaryColor());
    }

    /**
     * Binds the label to a view.
     * @param labelStringId The ID of the label string to be displayed
     * @param padding The top padding, in pixels
     */
    public void bindHeaderWithPadding(int labelStringId, int padding) {
        bindHeader(labelStringId);

        // This replaces the view's left, right and bottom padding with 0, in addition to setting
        // the top padding.
        header.setPadding(0, padding, 0, 0);
    }
}
