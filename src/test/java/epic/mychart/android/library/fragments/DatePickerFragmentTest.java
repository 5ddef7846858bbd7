/*
 * Shows a DatePickerFragment in a small host activity, presses the dialog's positive button, and
 * checks that the host's listener heard exactly one onDateSet with the starting date and no
 * cancellation.
 */
package epic.mychart.android.library.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatePickerFragmentTest {

    public static class Host extends FragmentActivity implements DatePickerFragment.DatePickerListener {
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            // AppCompat's AlertDialog requires an AppCompat theme, and it has to be set before
            // super.onCreate so the window is built with it.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }

        @Override
        public boolean onDateSet(DatePickerFragment datePickerFragment, int year, int month, int day) {
            // Each callback is recorded in order, so the test can see both what was reported and
            // that nothing else was.
            calls.add("set " + year + "-" + month + "-" + day);
            return true;
        }

        @Override
        public void onDateCancelled() {
            calls.add("cancelled");
        }
    }

    @Test
    public void acceptingTheDateReportsOnlyThatDate() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        DatePickerFragment picker = new DatePickerFragment(2020, 4, 10, DatePickerFragment.DateRangeType.All, null);
        picker.show(host.getSupportFragmentManager(), "picker");
        // Idling the main looper commits the fragment transaction and shows the dialog, so
        // getDialog and its button exist before the click.
        shadowOf(Looper.getMainLooper()).idle();

        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[set 2020-4-10]", host.calls.toString());
    }
}
