/*
 * Builds a vertical list of questionnaire rows from a QuestionnaireListViewModel. Whenever the
 * questionnaireItems list changes, all child views are removed, then one QuestionnaireDetailView
 * is created per item with a thin separator inflated between neighbouring rows. Rows are rebuilt
 * from scratch on each change rather than reused.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.FutureDetailItemViewModel;
import epic.mychart.android.library.appointments.viewmodels.QuestionnaireItemViewModel;
import epic.mychart.android.library.appointments.viewmodels.QuestionnaireListViewModel;

import java.util.ArrayList;

public class QuestionnairesSectionView extends LinearLayout implements VisitGuideDetailBindable {

    @Keep
    public QuestionnairesSectionView(Context context) {
        super(context);
        init();
    }

    public QuestionnairesSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QuestionnairesSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Vertical orientation stacks the rows and separators from top to bottom in the order they
        // are added.
        setOrientation(VERTICAL);
    }

    @Override
    public void setViewModel(FutureDetailItemViewModel viewModel) {
        if (!(viewModel instanceof QuestionnaireListViewModel)) {
            return;
        }
        QuestionnaireListViewModel questionnaireListViewModel = (QuestionnaireListViewModel) viewModel;
        // Only a QuestionnaireListViewModel gets this far; other types return above without
        // unbinding.
        PEBindingManager.unbind(this);
        questionnaireListViewModel.questionnaireItems.subscribe(this, new IPEChangeEventListener<QuestionnairesSectionView, ArrayList<QuestionnaireItemViewModel>>() {
            @Override
            public void onChange(QuestionnairesSectionView caller, ArrayList<QuestionnaireItemViewModel> oldValue, ArrayList<QuestionnaireItemViewModel> newValue) {
                renderQuestionnaires(caller, oldValue, newValue);
            }

            public void renderQuestionnaires(QuestionnairesSectionView caller, ArrayList<QuestionnaireItemViewModel> oldValue, ArrayList<QuestionnaireItemViewModel> newValue) {
                // Children are cleared before the empty check, so a null or empty list leaves the
                // section with no children.
                caller.removeAllViews();
                if (newValue == null || newValue.size() == 0) {
                    return;
                }
                boolean isFirstItem = true;
                for (QuestionnaireItemViewModel viewModel : newValue) {
                    // A separator goes before every row except the first, so n items give n rows
                    // and n - 1 separators. For 3 items the order is row, line, row, line, row.
                    if (!isFirstItem) {
                        View hairline = View.inflate(getContext(), R.layout.wp_thin_separator, null);
                        // The separator matches the parent's width, and its height is the
                        // wp_separator_height dimension in pixels, rounded to the nearest whole
                        // pixel.
                        caller.addView(hairline, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, Math.round(getContext().getResources().getDimension(R.dimen.wp_separator_height))));
                    }
                    QuestionnaireDetailView questionnaireDetailView = new QuestionnaireDetailView(QuestionnairesSectionView.this.getContext());
                    questionnaireDetailView.setViewModel(viewModel);
                    caller.addView(questionnaireDetailView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    isFirstItem = false;
                }
            }
        });
    }
}
