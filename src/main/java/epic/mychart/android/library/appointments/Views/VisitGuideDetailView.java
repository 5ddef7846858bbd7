/*
 * Extends the shared future-detail row so that its action click also reaches a
 * VisitGuidePresenter. setViewModel must run first so the presenter is kept; if no
 * VisitGuidePresenter was ever bound, a click does only the base class's handling.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.viewmodels.ActionButtonViewModel;
import epic.mychart.android.library.appointments.viewmodels.VisitGuidePresenter;

/**
 * The visit guide row of a future appointment's get-ready section: tapping its button asks the
 * bound {@link VisitGuidePresenter} to open the visit guide.
 */
public class VisitGuideDetailView extends FutureDetailItemView {
    private VisitGuidePresenter visitGuideViewModel;

    @Keep
    public VisitGuideDetailView(Context context) {
        super(context);
    }

    public VisitGuideDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VisitGuideDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onActionClick() {
        // The base class handles the click first, and only then is the presenter told.
        super.onActionClick();
        if (visitGuideViewModel != null) {
            visitGuideViewModel.onViewVisitGuide();
        }
    }

    @Override
    public void setViewModel(ActionButtonViewModel viewModel) {
        super.setViewModel(viewModel);
        // A later view model of another type leaves the earlier presenter in place, so clicks
        // still reach it.
        if (viewModel instanceof VisitGuidePresenter) {
            this.visitGuideViewModel = (VisitGuidePresenter) viewModel;
        }
    }
}
