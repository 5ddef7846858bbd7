package com.brivitra.patientengagement.core.mvvmObserver;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import java.util.List;

/**
 * Notifies a list binding that items have been inserted into a `PEListObservable`.
 */
class PEListObservableClosure5<Element> implements PEObservable.IAction<PEListBinding<Element>> {
    List<Element> oldItems;
    PEIndexRange range;
    PEListObservable<Element> observable;

    PEListObservableClosure5(List<Element> oldItems, PEIndexRange range, PEListObservable<Element> observable) {
        this.oldItems = oldItems;
        this.range = range;
        this.observable = observable;
    }

    @Override
    public void accept(PEListBinding<Element> binding) {
        // Reads the observable's items at call time, so this sees the list as it stands when
        // notified, not as of construction.
        binding.insertDelegate.invoke(new PEListBinding.PEInsertOutputs<Element>(oldItems, observable.items, range));
    }
}
