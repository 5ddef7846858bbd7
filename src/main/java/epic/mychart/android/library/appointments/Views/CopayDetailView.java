/*
 * Turns the shared detail row into a copay action. A CopaySelectionItemViewModel can be bound
 * through the general setter, which checks the type, or through the typed setter. A tap notifies
 * that model's listener after the base click handling.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.viewmodels.CopaySelectionItemViewModel;
import epic.mychart.android.library.appointments.viewmodels.FutureDetailItemViewModel;

public class CopayDetailView extends FutureDetailItemView {
    private CopaySelectionItemViewModel copayViewModel;

    @Keep
    public CopayDetailView(final Context context) {
        super(context);
    }

    public CopayDetailView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CopayDetailView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs the base handling first, then notifies the copay model only when one is held.
     */
    @Override
    protected void onActionClick() {
        super.onActionClick();
        if (copayViewModel != null) {
            copayViewModel.notifyListener();
        }
    }

    @Override
    public void setViewModel(final FutureDetailItemViewModel futureDetailItemViewModel) {
        super.setViewModel(futureDetailItemViewModel);

        // A model of another type does not clear a copay model bound earlier.
        if (futureDetailItemViewModel instanceof CopaySelectionItemViewModel) {
            copayViewModel = (CopaySelectionItemViewModel) futureDetailItemViewModel;
        }
    }

    /**
     * Calling super goes straight to the base implementation and skips this class's override, so
     * the field has to be assigned here.
     */
    public void setCopayDetailViewModel(final CopaySelectionItemViewModel itemViewModel) {
        super.setViewModel((FutureDetailItemViewModel) itemViewModel);
        copayViewModel = itemViewModel; // the super implementation does not assign this field
    }
}
