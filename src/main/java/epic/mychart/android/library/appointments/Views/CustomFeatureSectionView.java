/*
 * Builds a vertical list of feature-link rows from a FeatureLinksProvider's featureLinks
 * observable. setViewModel ignores any other model type and subscribes one listener. On each
 * change the listener removes every child and rebuilds the list, adding a CustomFeatureDetailView
 * per item with thin separators between them.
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
import epic.mychart.android.library.appointments.viewmodels.FeatureLinkItem;
import epic.mychart.android.library.appointments.viewmodels.FeatureLinksProvider;
import epic.mychart.android.library.appointments.viewmodels.FutureDetailItemViewModel;

import java.util.ArrayList;

/**
 * The CustomFeatureSectionView class provides an implementation of a view that is meant to be
 * bound to a {@link FeatureLinksProvider} view model
 * <p/>
 * The view will add a new {@link CustomFeatureDetailView} for each {@link FeatureLinkItem} that
 * is given by the view model
 */

public class CustomFeatureSectionView extends LinearLayout implements VisitGuideDetailBindable {

    @Keep
    public CustomFeatureSectionView(final Context context) {
        super(context);
        setUpLayout();
    }

    public CustomFeatureSectionView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setUpLayout();
    }

    public CustomFeatureSectionView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUpLayout();
    }

    /**
     * Vertical orientation stacks the rows and separators. The LinearLayout default would place
     * them side by side.
     */
    private void setUpLayout() {
        setOrientation(VERTICAL);
    }

    @Override
    public void setViewModel(final FutureDetailItemViewModel futureDetailItemViewModel) {
        // Other model types return before the unbind call, leaving earlier bindings in force.
        if (!(futureDetailItemViewModel instanceof FeatureLinksProvider)) {
            return;
        }

        final FeatureLinksProvider viewModel = (FeatureLinksProvider) futureDetailItemViewModel;
        PEBindingManager.unbind(this);

        viewModel.featureLinks.subscribe(this, new IPEChangeEventListener<CustomFeatureSectionView, ArrayList<FeatureLinkItem>>() {
            @Override
            public void onChange(final CustomFeatureSectionView sourceInstance, final ArrayList<FeatureLinkItem> oldValue, final ArrayList<FeatureLinkItem> newValue) {
                updateFeatureLinks(sourceInstance, oldValue, newValue);
            }

            public void updateFeatureLinks(final CustomFeatureSectionView sourceInstance, final ArrayList<FeatureLinkItem> oldValue, final ArrayList<FeatureLinkItem> newValue) {
                // Removes every child, separators included, so rows never pile up across updates.
                // A null or empty list leaves the section empty.
                sourceInstance.removeAllViews();
                if (newValue == null || newValue.size() == 0) {
                    return;
                }

                // The flag is false only for the first item. For example, three links produce five
                // children: row, separator, row, separator, row.
                boolean addViewTop = false;
                for (FeatureLinkItem viewModel : newValue) {
                    // Add a separator before every view except the first one
                    if (addViewTop) {
                        // Inflated with no parent, so the layout params passed to addView set its
                        // size. That is a full width and a height rounded from the separator
                        // dimension.
                        View viewSeparator = View.inflate(sourceInstance.getContext(), R.layout.wp_thin_separator, null);
                        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, Math.round(
                                sourceInstance.getContext().getResources().getDimension(R.dimen.wp_separator_height)));
                        sourceInstance.addView(viewSeparator, layoutParams);
                    }

                    // Add CustomFeatureDetailView
                    CustomFeatureDetailView customFeatureDetailView = new CustomFeatureDetailView(
                            getContext());
                    // Each row is bound before it is added, so it holds its FeatureLinkItem and
                    // taps notify that item.
                    customFeatureDetailView.setViewModel(viewModel);
                    sourceInstance.addView(customFeatureDetailView, LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT);
                    addViewTop = true;
                }
            }
        });
    }
}
