package com.brivitra.patientengagement.core.mvvmObserver;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import java.util.List;

/**
 * `PEListBinding` is an internal class used to manage an explicit `bind` between a `PEListObservable` and another
 * object that wants to be part of the downstream reaction from that `PEListObservable`. The mechanism for binding an object to a
 * `listObservable` is the `subscribe` method.
 */
final class PEListBinding<Element> extends PEBinding {

    /**
     * A delegate is an object that is bound to this `PEListBinding`, and is called upon whenever the observable emits a
     * change event.
     */
    final PEDelegated<PEChangeOutputs<Element>> changeDelegate;
    /**
     * Each kind of list mutation has its own delegate, so a single listener gets onChange,
     * onInsert, onDelete or onReplace to match the operation.
     */
    final PEDelegated<PEInsertOutputs<Element>> insertDelegate;
    final PEDelegated<PEDeleteOutputs<Element>> deleteDelegate;
    final PEDelegated<PEReplaceOutputs<Element>> replaceDelegate;

    /**
     * `ChangeOutputs` is a class that represents the old value and new value of a given `ChangeEvent`.
     */
    static class PEChangeOutputs<Element> {
        List<Element> oldItems;
        List<Element> newItems;
        PEChangeOutputs(List<Element> oldItems, List<Element> newItems){
            this.oldItems = oldItems;
            this.newItems = newItems;
        }
    }

    /**
     * For addAll, insertedRange starts at the old size, with the count of appended items as its
     * length.
     */
    static class PEInsertOutputs<Element> {
        List<Element> oldItems;
        List<Element> newItems;
        PEIndexRange insertedRange;

        PEInsertOutputs(List<Element> oldItems, List<Element> newItems, PEIndexRange insertedRange){
            this.oldItems = oldItems;
            this.newItems = newItems;
            this.insertedRange = insertedRange;
        }
    }

    /**
     * For clear, removedRange runs from 0 over the whole old list, and newItems is then empty.
     */
    static class PEDeleteOutputs<Element> {
        List<Element> oldItems;
        List<Element> newItems;
        PEIndexRange removedRange;

        PEDeleteOutputs(List<Element> oldItems, List<Element> newItems, PEIndexRange removedRange){
            this.oldItems = oldItems;
            this.newItems = newItems;
            this.removedRange = removedRange;
        }
    }

    /**
     * oldRange is the span replaced in oldItems; newRange starts at the same index but has the
     * length of the replacement. For example, swapping 2 items for 3 at index 4 gives an oldRange
     * of (4, 2) and a newRange of (4, 3).
     */
    static class PEReplaceOutputs<Element> {
        List<Element> oldItems;
        List<Element> newItems;
        PEIndexRange newRange;
        PEIndexRange oldRange;

        PEReplaceOutputs(List<Element> oldItems, List<Element> newItems, PEIndexRange oldRange, PEIndexRange newRange){
            this.oldItems = oldItems;
            this.newItems = newItems;
            // The constructor takes oldRange before newRange, the reverse of the field order; the
            // listener gets them as oldRange, newRange.
            this.newRange = newRange;
            this.oldRange = oldRange;
        }
    }


    /**
     * @param objectToBeReleased An object that is interested in reacting to the events that are propagated by a `PEListObservable`.
     * @param listener An event callback that will be called whenever the observer receives a change event emitted by a `PEListObservable`.
     */
    <ObserverType> PEListBinding(ObserverType objectToBeReleased, final IPEListEventListener<ObserverType, Element> listener) {
        super(objectToBeReleased);

        this.changeDelegate = new PEDelegated<PEChangeOutputs<Element>>();
        this.changeDelegate.bind(objectToBeReleased, new PEDelegated.IPEDelegatedCallback<ObserverType, PEChangeOutputs<Element>>() {
            @Override
            public void call(ObserverType observer, PEChangeOutputs<Element> outputs) {
                // Outputs are dereferenced without a null check; every call site in these files
                // passes a non-null instance, and only the initial call has null oldItems.
                listener.onChange(observer, outputs.oldItems, outputs.newItems);
            }
        });

        this.insertDelegate = new PEDelegated<PEInsertOutputs<Element>>();
        this.insertDelegate.bind(objectToBeReleased, new PEDelegated.IPEDelegatedCallback<ObserverType, PEInsertOutputs<Element>>() {
            @Override
            public void call(ObserverType observer, PEInsertOutputs<Element> insertOutputs) {
                listener.onInsert(observer, insertOutputs.oldItems, insertOutputs.newItems, insertOutputs.insertedRange);
            }
        });

        this.deleteDelegate = new PEDelegated<PEDeleteOutputs<Element>>();
        this.deleteDelegate.bind(objectToBeReleased, new PEDelegated.IPEDelegatedCallback<ObserverType, PEDeleteOutputs<Element>>() {
            @Override
            public void call(ObserverType observer, PEDeleteOutputs<Element> deleteOutputs) {
                listener.onDelete(observer, deleteOutputs.oldItems, deleteOutputs.newItems, deleteOutputs.removedRange);
            }
        });

        this.replaceDelegate = new PEDelegated<PEReplaceOutputs<Element>>();
        this.replaceDelegate.bind(objectToBeReleased, new PEDelegated.IPEDelegatedCallback<ObserverType, PEReplaceOutputs<Element>>() {
            @Override
            public void call(ObserverType observer, PEReplaceOutputs<Element> replaceOutputs) {
                listener.onReplace(observer, replaceOutputs.oldItems, replaceOutputs.newItems, replaceOutputs.oldRange, replaceOutputs.newRange);
            }
        });
    }


}
