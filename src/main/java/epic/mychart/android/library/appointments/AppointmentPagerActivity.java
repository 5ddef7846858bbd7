package epic.mychart.android.library.appointments;

import android.os.Bundle;

import epic.mychart.android.library.customactivities.TitledMyChartActivity;

/**
 * Base activity for appointment pages that lets subclasses set up their content once created.
 */
public abstract class AppointmentPagerActivity extends TitledMyChartActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first, so that setUpContent builds the subclass's views on an
        // already created activity.
        super.onCreate(savedInstanceState);
        setUpContent();
    }

    /**
     * Sets up the subclass's views and content; called from onCreate.
     */
    abstract void setUpContent();
}
