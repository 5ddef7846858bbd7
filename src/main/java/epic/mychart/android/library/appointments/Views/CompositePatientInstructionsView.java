/*
 * Shows a header and a stack of patient instruction cards taken from a
 * PatientInstructionsViewModel. setViewModel ignores any other model type, then subscribes to the
 * header text and the instructions list. Every instructions change rebuilds the stack from
 * scratch, creating one PatientInstructionView per entry, each with a top margin.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.FutureDetailItemViewModel;
import epic.mychart.android.library.appointments.viewmodels.InstructionsViewModel;
import epic.mychart.android.library.appointments.viewmodels.PatientInstructionsViewModel;
import epic.mychart.android.library.customobjects.TextProvider;

import java.util.List;

public class CompositePatientInstructionsView extends LinearLayout implements VisitGuideDetailBindable {
    private TextView headerLabel;
    private LinearLayout lInstructionsLayout;

    @Keep
    public CompositePatientInstructionsView(final Context context) {
        super(context);
        setUpViews();
    }

    public CompositePatientInstructionsView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setUpViews();
    }

    public CompositePatientInstructionsView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUpViews();
    }

    /**
     * Inflates into this view, so the two lookups that follow find its own children.
     */
    private void setUpViews() {
        inflate(getContext(), R.layout.wp_composite_patient_instructions_view, this);
        headerLabel = (TextView) findViewById(R.id.wp_header_label);
        lInstructionsLayout = (LinearLayout) findViewById(R.id.wp_instructions_linear_layout);
    }

    @Override
    public void setViewModel(final FutureDetailItemViewModel futureDetailItemViewModel) {
        // Other model types return before the unbind call, so bindings from a previously set model
        // stay active.
        if (!(futureDetailItemViewModel instanceof PatientInstructionsViewModel)) {
            return;
        }

        final PatientInstructionsViewModel viewModel = (PatientInstructionsViewModel) futureDetailItemViewModel;
        // Unbinds before subscribing, so it releases only earlier bindings for this view.
        PEBindingManager.unbind(this);

        viewModel.header.subscribe(this, new IPEChangeEventListener<CompositePatientInstructionsView, TextProvider>() {
            @Override
            public void onChange(final CompositePatientInstructionsView csource, final TextProvider oldValue, final TextProvider newValue) {
                updateHeader(csource, oldValue, newValue);
            }

            public void updateHeader(final CompositePatientInstructionsView source, final TextProvider oldValue, final TextProvider newValue) {
                // A null provider clears the header text.
                source.headerLabel.setText((newValue == null ? null : newValue.getText(source.getContext())));
            }
        });
        viewModel.instructions.subscribe(this, new IPEChangeEventListener<CompositePatientInstructionsView, List<InstructionsViewModel>>() {
            @Override
            public void onChange(final CompositePatientInstructionsView source, final List<InstructionsViewModel> oldValue, final List<InstructionsViewModel> newValue) {
                updateInstructions(source, oldValue, newValue);
            }

            public void updateInstructions(final CompositePatientInstructionsView source, final List<InstructionsViewModel> oldValue, final List<InstructionsViewModel> newValue) {
                // The layout is cleared before the null check, so a null list leaves it empty, not
                // showing stale cards. For example, a list of three entries always yields exactly
                // three child views.
                source.lInstructionsLayout.removeAllViews();

                if (newValue == null) {
                    return;
                }

                // Add the instruction views
                for (InstructionsViewModel instruction : newValue) {
                    PatientInstructionView instructionView = new PatientInstructionView(source.getContext());
                    instructionView.setViewModel(instruction);

                    // Set up the layout params so we can add margin to each view
                    LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    // The dimension is a float in pixels and is rounded for the margin. For
                    // example, 16.4 becomes 16. Every card gets it, including the first.
                    layoutParams.topMargin = Math.round(source.getContext().getResources().getDimension(R.dimen.wp_general_margin));

                    // Padding is reset on each card before it is added, so spacing comes from the
                    // margin set above.
                    instructionView.resetPadding();

                    source.lInstructionsLayout.addView(instructionView, layoutParams);
                }
            }
        });
    }
}
