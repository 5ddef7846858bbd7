/*
 * Adds an action row without a header at the end of a test result's detail. Clicking it tells the
 * section listener, if one is still held, that the sections were updated. The row is offered only
 * when medical advice is enabled and the detail has at least one recipient, and for an external
 * organization only when the session also has H2G actions.
 */
package epic.mychart.android.library.testresults.detailrows;

import android.content.Context;
import android.view.View;

import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.listeners.SectionHeaderListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemAction;
import epic.mychart.android.library.utilities.Session;

public class TestResultActionSection extends DetailSection<TestResultDetail> {

    public TestResultActionSection(TestResultDetail item, SectionHeaderListener listener) {
        super(item, listener);
    }

    @Override
    protected View createContentView(Context context) {
        TestResultDetailItemAction actionView = new TestResultDetailItemAction(context);
        actionView.setOnActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The base class holds the listener weakly, so it may already be cleared; with no
                // listener the click does nothing.
                if (getListener() != null) {
                    getListener().onSectionsUpdated();
                }
            }
        });
        return actionView;
    }

    @Override
    public String getTitle(Context context) {
        // No title is needed because hasHeader returns false, so no header is built for this
        // section.
        return null;
    }

    @Override
    public boolean hasContent() {
        if (!ComposeActivity.isMedicalAdviceEnabled()) {
            return false;
        } else {
            // A detail with a null organization is treated like a local one and skips the H2G
            // check.
            if (item.getOrganization() != null && item.getOrganization().isExternal()) {
                if (!Session.hasH2GActions()) {
                    return false;
                }
            }

            if (item.getRecipients() != null && item.getRecipients().hasObjects()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean hasHeader() {
        return false;
    }
}
