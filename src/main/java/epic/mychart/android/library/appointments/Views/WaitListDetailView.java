package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.viewmodels.ActionButtonViewModel;
import epic.mychart.android.library.appointments.viewmodels.WaitListActionHandler;

/**
 * The wait list row of the appointment details page: tapping its button adds the appointment to
 * the wait list or removes it, through the bound {@link WaitListActionHandler}.
 */
public class WaitListDetailView extends FutureDetailItemView {
    private WaitListActionHandler waitListActionHandler;

    @Keep
    public WaitListDetailView(Context context) {
        super(context);
    }

    public WaitListDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WaitListDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onActionClick() {
        // The base click handling runs before the wait list action.
        super.onActionClick();
        if (waitListActionHandler != null) {
            waitListActionHandler.performAutoWaitListAction();
        }
    }

    @Override
    public void setViewModel(ActionButtonViewModel viewModel) {
        super.setViewModel(viewModel);
        // For other types an earlier handler stays set, and clicks still go to it.
        if (viewModel instanceof WaitListActionHandler) {
            this.waitListActionHandler = (WaitListActionHandler) viewModel;
        }
    }
}
