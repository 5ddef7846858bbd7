/*
 * Holds one int in a change observable that a section item can expose; the constructor starts it
 * at 0 and then sets the given value.
 */
package epic.mychart.android.library.appointments.viewmodels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

public class IntChangeHolder implements SectionItem {

    public PEChangeObservable<Integer> valueObservable;

    public IntChangeHolder(int value) {
        valueObservable = new PEChangeObservable<>(0);
        valueObservable.setValue(value);
    }
}
