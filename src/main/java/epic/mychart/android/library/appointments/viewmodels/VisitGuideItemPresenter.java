/*
 * Holds the label and click handling for a visit guide entry in an appointments list. The
 * constructor fixes the label to a string resource, and a click is forwarded to the optional
 * listener, which does nothing when it is null.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.TextProvider;

public class VisitGuideItemPresenter implements SectionItem {

    private VisitGuideItemListener listener;

    public interface VisitGuideItemListener {
        //Visit Guide requested from a list item.
        void onVisitGuideRequestedFromItem();
    }

    private TextProvider visitGuideLabel;

    public void setVisitGuideLabel(TextProvider visitGuideLabel) {
        this.visitGuideLabel = visitGuideLabel;
    }

    public String getVisitGuideLabel(Context context) {
        return visitGuideLabel == null ? null : visitGuideLabel.getText(context);
    }

    public VisitGuideItemPresenter(VisitGuideItemListener listener) {
        this.listener = listener;
        // The label is always set here, so getVisitGuideLabel returns null only if it is later
        // replaced with null.
        setVisitGuideLabel(new TextProvider.ResourceText(R.string.wp_appointments_list_view_visit_guide_label));
    }

    /**
     * Gets called when visit guide is clicked for an appointment chart item.
     */
    public void onVisitGuideClicked() {
        // A null listener turns the click into a no-op.
        if (listener == null) {
            return;
        }
        listener.onVisitGuideRequestedFromItem();
    }
}
