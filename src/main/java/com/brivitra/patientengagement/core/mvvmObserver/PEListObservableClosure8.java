package com.brivitra.patientengagement.core.mvvmObserver;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import java.util.List;

/**
 * Notifies a list binding that items have been deleted from a `PEListObservable`.
 */
class PEListObservableClosure8<Element> implements PEObservable.IAction<PEListBinding<Element>> {
    List<Element> oldItems;
    PEIndexRange range;
    PEListObservable<Element> observable;

    PEListObservableClosure8(List<Element> oldItems, PEIndexRange range, PEListObservable<Element> observable) {
        this.oldItems = oldItems;
        this.range = range;
        this.observable = observable;
    }

    @Override
    public void accept(PEListBinding<Element> binding) {
        // The new items are read from the observable at call time, while oldItems is whatever
        // snapshot was passed in.
        binding.deleteDelegate.invoke(new PEListBinding.PEDeleteOutputs<Element>(oldItems, observable.items, range));
    }
}
