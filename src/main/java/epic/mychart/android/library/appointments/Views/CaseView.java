/*
 * Fills one surgical case: an optional organization header, a list of procedure rows, and optional
 * patient instructions. setViewModel reads each part from the SurgicalCaseViewModel once. It shows
 * or hides the header and the instructions by whether their values are null, and rebuilds the
 * procedure rows each time it is called. Procedure rows are CaseProcedureView instances with thin
 * separators between them.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.InstructionsViewModel;
import epic.mychart.android.library.appointments.viewmodels.SurgicalCaseViewModel;
import epic.mychart.android.library.appointments.viewmodels.SurgicalProcedureViewModel;
import epic.mychart.android.library.shared.Views.SectionHeaderView;
import epic.mychart.android.library.shared.picker.OrganizationPicker;

import java.util.List;

/**
 * Represents an entity in the list, which represents surgical cases.
 */
public class CaseView extends LinearLayout {
    private SectionHeaderView headerView;
    private LinearLayout proceduresContainer;
    private PatientInstructionView instructionsView;

    @Keep
    public CaseView(Context context) {
        super(context);
        initViews();
    }

    public CaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.wp_apt_future_appointment_surgical_case, this);
        headerView = findViewById(R.id.wp_header_view);
        proceduresContainer = findViewById(R.id.wp_procedures_container);
        instructionsView = findViewById(R.id.wp_instructions_view);
    }

    public void setViewModel(SurgicalCaseViewModel viewModel) {
        // Without a picker the header is hidden. With one, the picker is passed on to
        // SectionHeaderView as its model.
        OrganizationPicker picker = viewModel.getPicker();
        if (picker == null) {
            headerView.setVisibility(GONE);
        } else {
            headerView.setVisibility(VISIBLE);
            headerView.setViewModel(picker);
        }

        // Clearing first keeps a second setViewModel call from appending rows after the old ones.
        proceduresContainer.removeAllViews();
        List<SurgicalProcedureViewModel> procedures = viewModel.getProcedures();
        // A null procedure list leaves the container empty rather than failing in the loop.
        if (procedures != null) {
            // Separators go only between rows. For 3 procedures the container holds row,
            // separator, row, separator, row, which is 5 children. Each separator is full width
            // and as tall as the rounded separator dimension.
            boolean isFirst = true;
            for (SurgicalProcedureViewModel model : procedures) {
                if (!isFirst) {
                    //Add a separator before each procedure after the first one.
                    proceduresContainer.addView(inflate(getContext(), R.layout.wp_thin_separator, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(getContext().getResources().getDimension(R.dimen.wp_separator_height))));
                }
                isFirst = false;
                CaseProcedureView procedureView = new CaseProcedureView(getContext());
                procedureView.setViewModel(model);
                proceduresContainer.addView(procedureView);
            }
        }

        // The instructions come from getInstructions and are hidden when it returns null.
        InstructionsViewModel instructions = viewModel.getInstructions();
        if (instructions == null) {
            instructionsView.setVisibility(GONE);
        } else {
            instructionsView.setVisibility(VISIBLE);
            instructionsView.setViewModel(instructions);
        }
    }
}
