/*
 * Lists a section's surgical cases as a vertical stack with one CaseView per case. setViewModel
 * accepts only a SurgicalCasesViewModel and subscribes to its surgicalCases observable. Every
 * change clears the stack and builds new CaseView children in list order. A null or empty list
 * leaves the section with no children.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.appointments.viewmodels.AppointmentDetailItem;
import epic.mychart.android.library.appointments.viewmodels.SurgicalCaseViewModel;
import epic.mychart.android.library.appointments.viewmodels.SurgicalCasesViewModel;

import java.util.List;

/**
 * Displays surgical cases inside a section.
 */
public class CaseSectionView extends LinearLayout implements VideoVisitBindable {
    @Keep
    public CaseSectionView(Context context) {
        super(context);
        initLayout();
    }

    public CaseSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public CaseSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    /**
     * Gives the section full width and content height by default. A parent that adds it with its
     * own params replaces these.
     */
    private void initLayout() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } else {
            params.width = LayoutParams.MATCH_PARENT;
            params.height = LayoutParams.WRAP_CONTENT;
        }

        // Vertical orientation stacks the case views top to bottom.
        setOrientation(VERTICAL);
    }

    @Override
    public void setViewModel(AppointmentDetailItem viewModel) {
        // Items that are not case-list models are ignored without unbinding the current one.
        if (!(viewModel instanceof SurgicalCasesViewModel)) {
            return;
        }

        SurgicalCasesViewModel casesModel = (SurgicalCasesViewModel) viewModel;

        PEBindingManager.unbind(this);

        casesModel.surgicalCases.subscribe(this, new IPEChangeEventListener<CaseSectionView, List<SurgicalCaseViewModel>>() {
            @Override
            public void onChange(CaseSectionView caseSectionView, List<SurgicalCaseViewModel> oldValue, List<SurgicalCaseViewModel> newValue) {
                updateCases(caseSectionView, oldValue, newValue);
            }

            public void updateCases(CaseSectionView view, List<SurgicalCaseViewModel> oldValue, List<SurgicalCaseViewModel> newValue) {
                // Create a CaseView for each one and add it to the view.
                view.removeAllViews();
                // The removal runs first, so a change to null or an empty list also clears any
                // cases shown earlier.
                if (newValue == null || newValue.size() == 0) return;

                // Nothing is reused between changes. A list of 3 cases always produces 3 new
                // CaseView children, whatever was shown before.
                for (SurgicalCaseViewModel caseModel : newValue) {
                    CaseView caseView = new CaseView(view.getContext());
                    caseView.setViewModel(caseModel);
                    view.addView(caseView);
                }
            }
        });
    }
}
