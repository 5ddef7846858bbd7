package com.brivitra.patientengagement.core.mvvmObserver;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A `PEListObservable` represents a list of items that can mutate. Subscribers are notified when the list is changed, items are
 * inserted, deleted or replaced.
 */
public class PEListObservable<Element> extends PEObservable<PEListBinding<Element>> implements Iterable<Element> {
    List<Element> items;

    public PEListObservable(List<Element> initialValue) {
        // The list is copied, so later changes to the caller's list are not seen, and
        // notifications are sent only for changes made through this class. A null argument throws.
        items = new ArrayList<Element>(initialValue);
    }

    /**
     * Binds an event handler to what happens when this `PEListObservable`'s value mutates. The bound event handler is called right away
     * with the current items.
     *
     * @param objectToBeReleased an object that receives the events; it is only weakly referenced.
     * @param listener an event handler that will be called when the list changes.
     * @param <ObserverType> The type of the object that receives the events.
     */
    public <ObserverType> void subscribe(ObserverType objectToBeReleased, IPEListEventListener<ObserverType, Element> listener) {
        PEListBinding<Element> binding = new PEListBinding<Element>(objectToBeReleased, listener);
        addBinding(binding);
        // The initial call passes the live items list, not a copy, and null as the old items.
        binding.changeDelegate.invoke(new PEListBinding.PEChangeOutputs<Element>(null, items));
    }

    public void setItems(List<Element> items) {
        final List<Element> oldItems = this.items;
        // Copied, so the caller cannot change the list behind the observable's back.
        this.items = new ArrayList<Element>(items);
        notifyBindings(new IAction<PEListBinding<Element>>() {
            @Override
            public void accept(PEListBinding<Element> binding) {
                // newItems is the live list, so a listener that keeps it will see later changes.
                binding.changeDelegate.invoke(new PEListBinding.PEChangeOutputs<>(oldItems, PEListObservable.this.items));
            }
        });
    }

    public List<Element> getItems() {
        // The live internal list is returned; changing it directly sends no notification.
        return items;
    }

    public Element getItem(int index) {
        // Returns null for any index out of range instead of throwing, so a null result can also
        // be a stored null element.
        if (index < 0 || index >= items.size()) { return null; }

        return items.get(index);
    }

    public int size(){
        return items.size();
    }

    public Element getLast() {
        if (items.size() == 0) { return null; }

        return items.get(items.size() - 1);
    }

    public void setItem(int index, final Element item) {
        // Goes through replaceRange, so an out-of-range index is silently ignored and listeners
        // are told of a replace, not a change.
        replaceRange(new PEIndexRange(index, 1), new ArrayList<Element>() {{ add(item); }});
    }

    public void replaceRange(final PEIndexRange range, List<Element> replaceWithItems) {
        final List<Element> oldItems = new ArrayList<Element>(items);

        // Out-of-range requests are silently ignored and no listener is notified. This relies on
        // range end being start plus length.
        if (range.getStart() < 0 || range.getEnd() > items.size()) {return; }

        final PEIndexRange newRange = new PEIndexRange(range.getStart(), replaceWithItems.size());

        // Removes from the end backwards so the lower indices do not shift while the loop runs.
        for (int index = range.getEnd() - 1; index >= range.getStart(); --index) {
            items.remove(index);
        }

        items.addAll(range.getStart(), replaceWithItems);
        notifyBindings(new IAction<PEListBinding<Element>>() {
            @Override
            public void accept(PEListBinding<Element> binding) {
                binding.replaceDelegate.invoke(new PEListBinding.PEReplaceOutputs<Element>(oldItems, PEListObservable.this.items, range, newRange));
            }
        });
    }

    public void addAll(List<Element> items) {
        final List<Element> oldItems = new ArrayList<Element>(this.items);
        // Computed before appending: with 3 items already held and 2 added, the range is (3, 2).
        final PEIndexRange range = new PEIndexRange(this.items.size(), items.size());
        this.items.addAll(items);

        notifyBindings(new IAction<PEListBinding<Element>>() {
            @Override
            public void accept(PEListBinding<Element> binding) {
                binding.insertDelegate.invoke(new PEListBinding.PEInsertOutputs<Element>(oldItems, PEListObservable.this.items, range));
            }
        });
    }

    public void clear() {
        final List<Element> oldItems = new ArrayList<Element>(items);
        // With 5 items the range is (0, 5); clearing an empty list still notifies, with an empty
        // range.
        final PEIndexRange range = new PEIndexRange(0, items.size());
        items.clear();

        notifyBindings(new IAction<PEListBinding<Element>>() {
            @Override
            public void accept(PEListBinding<Element> binding) {
                binding.deleteDelegate.invoke(new PEListBinding.PEDeleteOutputs<Element>(oldItems, PEListObservable.this.items, range));
            }
        });
    }

    @Override
    public Iterator<Element> iterator() {
        return items.iterator();
    }

    /**
     * Notifies a list binding that items have been inserted into a `PEListObservable`.
     */
    static class InsertNotifier<Element> implements PEObservable.IAction<PEListBinding<Element>> {
        List<Element> oldItems;
        PEIndexRange range;
        PEListObservable<Element> observable;

        InsertNotifier(List<Element> oldItems, PEIndexRange range, PEListObservable<Element> observable) {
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

    /**
     * Notifies a list binding that items have been deleted from a `PEListObservable`.
     */
    static class DeleteNotifier<Element> implements PEObservable.IAction<PEListBinding<Element>> {
        List<Element> oldItems;
        PEIndexRange range;
        PEListObservable<Element> observable;

        DeleteNotifier(List<Element> oldItems, PEIndexRange range, PEListObservable<Element> observable) {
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

    /**
     * Notifies a list binding that items have been deleted from a `PEListObservable`.
     */
    static class DeletedRangeNotifier<Element> implements PEObservable.IAction<PEListBinding<Element>> {
        List<Element> oldItems;
        PEIndexRange range;
        PEListObservable<Element> observable;

        DeletedRangeNotifier(List<Element> oldItems, PEIndexRange range, PEListObservable<Element> observable) {
            this.oldItems = oldItems;
            this.range = range;
            this.observable = observable;
        }

        @Override
        public void accept(PEListBinding<Element> binding) {
            // Same as DeleteNotifier; the removed range is passed
            // through as given.
            binding.deleteDelegate.invoke(new PEListBinding.PEDeleteOutputs<Element>(oldItems, observable.items, range));
        }
    }
}
