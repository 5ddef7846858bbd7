/*
 * Shows the component visits of a composite appointment as stops of a SubwayView, padded on all
 * sides by the general padding dimension. setViewModel accepts only a
 * CompositeAppointmentsViewModel and subscribes to its items observable. Each change builds a new
 * ComponentVisitView for every appointment and hands the whole list to setStops.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentDetailItem;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel;
import epic.mychart.android.library.appointments.viewmodels.CompositeAppointmentsViewModel;
import epic.mychart.android.library.shared.Views.SubwayView;

import java.util.ArrayList;
import java.util.List;

/**
 Displays component visits inside a section.
 */
public class ComponentVisitSectionView extends SubwayView implements VideoVisitBindable {
    @Keep
    public ComponentVisitSectionView(Context context) {
        super(context);
        init();
    }

    public ComponentVisitSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ComponentVisitSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The padding dimension is rounded to whole pixels, so 15.5px becomes 16, and the result
        // is applied equally to all four sides.
        int padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_padding));
        setPadding(padding, padding, padding, padding);
    }

    @Override
    public void setViewModel(AppointmentDetailItem viewModel) {
        // Items of any other type are ignored, and any earlier binding stays active.
        if (!(viewModel instanceof CompositeAppointmentsViewModel)) {
            return;
        }

        CompositeAppointmentsViewModel compositeModel = (CompositeAppointmentsViewModel) viewModel;

        // Runs before the subscription on every call, so a view given a new composite model goes
        // through it first.
        PEBindingManager.unbind(this);
        compositeModel.items.subscribe(this, new IPEChangeEventListener<ComponentVisitSectionView, ArrayList<AppointmentViewModel>>() {
            @Override
            public void onChange(ComponentVisitSectionView thisView, ArrayList<AppointmentViewModel> oldValue,
                                 ArrayList<AppointmentViewModel> newValue) {
                updateStops(thisView, oldValue, newValue);
            }

            public void updateStops(final ComponentVisitSectionView view, ArrayList<AppointmentViewModel> oldValue, ArrayList<AppointmentViewModel> newValue) {

                // A new list is built on every change, and a null value still reaches setStops as
                // an empty list instead of leaving the old stops in place.
                List<View> stops = new ArrayList<>();
                if (newValue != null) {
                    for (AppointmentViewModel aptViewModel: newValue) {
                        ComponentVisitView visitView = new ComponentVisitView(view.getContext());
                        visitView.setViewModel(aptViewModel);
                        // Each visit view gets collapseDetails(false) before it joins the stops,
                        // so new stops all start from the same call.
                        visitView.collapseDetails(false);
                        stops.add(visitView);
                    }
                }
                // Stops are passed in the same order as the appointments in the observable's list.
                view.setStops(stops);
            }
        });
    }
}
