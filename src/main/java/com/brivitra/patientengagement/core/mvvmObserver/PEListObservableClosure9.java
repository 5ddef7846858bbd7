package com.brivitra.patientengagement.core.mvvmObserver;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import java.util.List;

/**
 * Notifies a list binding that items have been deleted from a `PEListObservable`.
 */
class PEListObservableClosure9<Element> implements PEObservable.IAction<PEListBinding<Element>> {
    List<Element> oldItems;
    PEIndexRange range;
    PEListObservable<Element> observable;

    PEListObservableClosure9(List<Element> oldItems, PEIndexRange range, PEListObservable<Element> observable) {
        this.oldItems = oldItems;
        this.range = range;
        this.observable = observable;
    }

    @Override
    public void accept(PEListBinding<Element> binding) {
        // Same as the deletion notifier in the other closure class; the removed range is passed
        // through as given.
        binding.deleteDelegate.invoke(new PEListBinding.PEDeleteOutputs<Element>(oldItems, observable.items, range));
    }
}
