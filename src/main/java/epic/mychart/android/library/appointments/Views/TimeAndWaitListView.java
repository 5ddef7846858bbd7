/*
 * Combines an appointment time section and a wait-list section in one container whose background
 * color comes from Session. setViewModel accepts only a TimeAndWaitListViewModel and subscribes to
 * two of its properties: actions drives the TimeView and waitListHandler drives the
 * WaitListDetailView. Each child is shown and given its model when its property is non-null and
 * hidden when it is null, independently of the other child.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentDetailItem;
import epic.mychart.android.library.appointments.viewmodels.AppointmentTimeViewModel;
import epic.mychart.android.library.appointments.viewmodels.TimeAndWaitListViewModel;
import epic.mychart.android.library.appointments.viewmodels.WaitListActionHandler;
import epic.mychart.android.library.utilities.Session;

public class TimeAndWaitListView extends FrameLayout implements VideoVisitBindable {
    private TimeView timeView;
    private WaitListDetailView waitListDetailView;

    @Keep
    public TimeAndWaitListView(Context context) {
        super(context);

        init();
    }

    public TimeAndWaitListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public TimeAndWaitListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        // The layout is inflated into this view, and then both child sections are looked up from
        // it.
        inflate(getContext(), R.layout.wp_time_and_wait_list_action_container, this);
        timeView = findViewById(R.id.wp_time_view);
        waitListDetailView = findViewById(R.id.wp_wait_list_detail_view);
        // The color is read once, at construction, and is not read again by this class.
        setBackgroundColor(Session.getServerSenaryColor());
    }

    @Override
    public void setViewModel(AppointmentDetailItem item) {
        // Other item types return before unbinding, so the existing bindings remain.
        if (!(item instanceof TimeAndWaitListViewModel)) {
            return;
        }
        TimeAndWaitListViewModel timeAndWaitListViewModel = (TimeAndWaitListViewModel) item;

        PEBindingManager.unbind(this);
        // The property named actions carries the AppointmentTimeViewModel that feeds the time
        // view.
        timeAndWaitListViewModel.actions.subscribe(this, new IPEChangeEventListener<TimeAndWaitListView, AppointmentTimeViewModel>() {
            @Override
            public void onChange(TimeAndWaitListView caller, AppointmentTimeViewModel oldValue, AppointmentTimeViewModel newValue) {
                updateTimeView(caller, oldValue, newValue);
            }

            public void updateTimeView(TimeAndWaitListView caller, AppointmentTimeViewModel oldValue, AppointmentTimeViewModel newValue) {
                // Hiding on null does not clear the child's previous model; showing it again
                // passes in the new value.
                if (newValue == null) {
                    caller.timeView.setVisibility(GONE);
                } else {
                    caller.timeView.setVisibility(VISIBLE);
                    caller.timeView.setViewModel(newValue);
                }
            }
        });
        timeAndWaitListViewModel.waitListHandler.subscribe(this, new IPEChangeEventListener<TimeAndWaitListView, WaitListActionHandler>() {
            @Override
            public void onChange(TimeAndWaitListView caller, WaitListActionHandler oldValue, WaitListActionHandler newValue) {
                updateWaitListDetail(caller, oldValue, newValue);
            }

            public void updateWaitListDetail(TimeAndWaitListView caller, WaitListActionHandler oldValue, WaitListActionHandler newValue) {
                // The wait list follows the same pattern: null hides the detail view, and
                // otherwise the view is shown and bound to the handler.
                if (newValue == null) {
                    caller.waitListDetailView.setVisibility(GONE);
                } else {
                    caller.waitListDetailView.setVisibility(VISIBLE);
                    caller.waitListDetailView.setViewModel(newValue);
                }
            }
        });
    }
}
