/*
 * Builds a header-less detail section whose content always reports as present, creating a
 * test-header view on demand that is bound to the stored result together with the host, activity,
 * title and patient context given at construction.
 */
package epic.mychart.android.library.testresults.detailrows;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.listeners.SectionHeaderListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemTestHeader;

public class TestHeaderRow extends DetailSection<TestResultDetail> {
    /**
     * These hold the constructor arguments so that each call to createContentView can pass them to
     * bind.
     */
    private IComponentHost componentHost;
    private FragmentActivity activity;
    private String headerTitle;
    private PatientContext patientContext;

    public TestHeaderRow(TestResultDetail testResultDetail, SectionHeaderListener headerListener, IComponentHost componentHost,
                         FragmentActivity activity, String headerTitle, PatientContext patientContext) {
        super(testResultDetail, headerListener);
        this.componentHost = componentHost;
        this.activity = activity;
        this.headerTitle = headerTitle;
        this.patientContext = patientContext;
    }

    @Override
    protected View createContentView(Context context) {
        // The view receives the same listener held by the base section, so it reports to that
        // listener too.
        TestResultDetailItemTestHeader testHeaderView = new TestResultDetailItemTestHeader(context, getListener());
        testHeaderView.bind(item, componentHost, activity, headerTitle, patientContext);
        return testHeaderView;
    }

    @Override
    public boolean hasHeader() {
        // No separate section header, which is why getTitle returns null.
        return false;
    }

    @Override
    public boolean hasContent() {
        // Unlike the other rows, this does not depend on the item's data.
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return null;
    }

}
