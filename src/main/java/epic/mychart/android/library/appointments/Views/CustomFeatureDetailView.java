/*
 * Binds the shared detail row to one FeatureLinkItem so that tapping it notifies that item's
 * listener. The override takes an ActionButtonViewModel, keeps the typed reference only for
 * FeatureLinkItem instances, and onActionClick uses it after the base handling.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.viewmodels.ActionButtonViewModel;
import epic.mychart.android.library.appointments.viewmodels.FeatureLinkItem;

/**
 * The CustomFeatureDetailView class provides an implementation of FutureDetailItemView that is
 * meant to be bound to a {@link FeatureLinkItem} view model
 */

public class CustomFeatureDetailView extends FutureDetailItemView {
    private FeatureLinkItem customFeatureViewModel;

    @Keep
    public CustomFeatureDetailView(final Context context) {
        super(context);
    }

    public CustomFeatureDetailView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomFeatureDetailView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The base click handling runs even when no feature link is held.
     */
    @Override
    protected void onActionClick() {
        super.onActionClick();
        if (customFeatureViewModel != null) {
            customFeatureViewModel.notifyListener();
        }
    }

    @Override
    public void setViewModel(final ActionButtonViewModel actionButtonViewModel) {
        super.setViewModel(actionButtonViewModel);
        // Other ActionButtonViewModel types are still passed to super but leave the stored link
        // unchanged.
        if (actionButtonViewModel instanceof FeatureLinkItem) {
            this.customFeatureViewModel = (FeatureLinkItem) actionButtonViewModel;
        }
    }
}
