/*
 * Extends FutureDetailItemView for a questionnaire row: when the base class reports an action
 * click, the row also tells its QuestionnaireItemViewModel. setViewModel passes any
 * ActionButtonViewModel to the base class but keeps its own reference only to questionnaire
 * models.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.viewmodels.ActionButtonViewModel;
import epic.mychart.android.library.appointments.viewmodels.QuestionnaireItemViewModel;

public class QuestionnaireDetailView extends FutureDetailItemView {
    private QuestionnaireItemViewModel viewModel;

    @Keep
    public QuestionnaireDetailView(Context context) {
        super(context);
    }

    public QuestionnaireDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuestionnaireDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onActionClick() {
        // The base behavior runs first and onSelected second. With no questionnaire model stored,
        // only the base behavior happens.
        super.onActionClick();
        if (viewModel != null) {
            viewModel.onSelected();
        }
    }

    @Override
    public void setViewModel(ActionButtonViewModel viewModel) {
        super.setViewModel(viewModel);
        // A non-questionnaire model leaves the previously stored questionnaire reference
        // unchanged.
        if (viewModel instanceof QuestionnaireItemViewModel) {
            QuestionnaireItemViewModel questionnaireItemViewModel = (QuestionnaireItemViewModel) viewModel;
            this.viewModel = questionnaireItemViewModel;
        }
    }
}
