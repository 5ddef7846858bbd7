/*
 * Gives a FrameLayout a height driven by an IntChangeHolder's integer observable. setViewModel
 * ignores other SectionItem types and subscribes a listener that writes each new value into the
 * view's layout params. That creates full-width params if the view has none yet.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;

import epic.mychart.android.library.appointments.viewmodels.IntChangeHolder;
import epic.mychart.android.library.appointments.viewmodels.SectionItem;

// A spacer whose height follows the value of the bound view model.
public class FooterSpacerItemView extends FrameLayout implements VisitGuideItemBindable {
    @Keep
    public FooterSpacerItemView(Context context) {
        super(context);
        setUpLayout();
    }

    public FooterSpacerItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setUpLayout();
    }

    public FooterSpacerItemView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUpLayout();
    }

    @Override
    public void setViewModel(SectionItem uncastedViewModel) {
        // Other SectionItem types are ignored. Unlike the other bindings shown, no unbind happens
        // before subscribing.
        if (!(uncastedViewModel instanceof IntChangeHolder)) {
            return;
        }
        IntChangeHolder viewModel = (IntChangeHolder) uncastedViewModel;
        viewModel.valueObservable.subscribe(this, new IPEChangeEventListener<FooterSpacerItemView, Integer>() {
            @Override
            public void onChange(final FooterSpacerItemView sourceInstance, final Integer oldValue, final Integer newValue) {
                updateSpacerHeight(sourceInstance, oldValue, newValue);
            }

            public void updateSpacerHeight(final FooterSpacerItemView sourceInstance, final Integer oldValue, final Integer newValue) {
                // Null counts as 0, which collapses the spacer.
                final int safeNewValue = newValue == null ? 0 : newValue;
                ViewGroup.LayoutParams params = sourceInstance.getLayoutParams();
                // Params are null before the view is added to a parent. A new full-width params
                // object is created then. For example, a value of 48 gives a MATCH_PARENT width
                // and a 48 px height.
                if(params == null) {
                    sourceInstance.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, safeNewValue));
                } else {
                    params.height = safeNewValue;
                    // Setting the params again after changing the height is what makes the view
                    // request a new layout. Changing the field alone would not.
                    sourceInstance.setLayoutParams(params);
                }
            }
        });
    }

    private void setUpLayout() {
    }
}
