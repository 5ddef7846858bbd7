package com.brivitra.patientengagement.core.mvvmObserver;

import com.brivitra.patientengagement.core.utilities.ListUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A Parent class that contains standard methods for working with an `PEObservable`. A bunch of `Binding`s can belong to a `PEObservable`.
 * @param <BindingType> The type of the `Binding` that belongs to this `PEObservable`. A single `PEObservable` should only ever have `binding`s of the same kind.
 */
public abstract class PEObservable<BindingType extends PEBinding> {

    /**
     * Observers are held only through each binding's weak reference, so this list does not keep
     * them alive.
     */
    private List<BindingType> bindings = new ArrayList<BindingType>();

    /**
     * @param binder An object that should no longer be bound to this `PEObservable`
     */
    public void unsubscribe(final Object binder){
        // Builds a new list instead of removing in place, so a notifyBindings loop running over
        // the old list is not disturbed.
        bindings = ListUtil.filter(bindings, new ListUtil.IConditionalPredicate<BindingType>() {
            @Override
            public boolean test(BindingType first) {
                return !first.isBoundTo(binder);
            }
        });

        // Also removes this observable from the binder's entry in the manager, keeping both sides
        // consistent.
        PEBindingManager.removeObservable(binder, this);
    }

    /**
     * Adds a `binding` to the bindings list for this `PEObservable`, replacing any earlier binding of the same observer, and registers this
     * `Observable` with the `PEBindingManager`. Bindings whose observer has been released are dropped.
     * @param binding The `binding` to add to this `PEObservable`.
     */
    void addBinding(BindingType binding){
        final Object observer = binding.getObserver();
        // An observer that is already collected is never added or registered.
        if (observer == null) { return; }

        // Drops both the earlier binding of this observer and any bindings whose observer is gone,
        // so each observer has at most one binding here.
        bindings = ListUtil.filter(bindings, new ListUtil.IConditionalPredicate<BindingType>() {
            @Override
            public boolean test(BindingType first) {
                Object otherObserver = first.getObserver();
                if (otherObserver == null) {
                    return false;
                }

                return otherObserver != observer;
            }
        });

        // Guards against the filter helper returning null, so add never hits a null list.
        if (bindings == null){
            bindings = new ArrayList<BindingType> ();
        }

        bindings.add(binding);
        // Registration lets PEBindingManager.unbind later remove this binding without the caller
        // tracking each observable.
        PEBindingManager.register(observer, this);
    }

    /**
     * Enumerates over all alive bindings in the PEObservable`. For each binding, `notifier` will be called.
     * @param notifier a object to call for each living bindig stored in this `PEObservable`.
     */
    void notifyBindings(IAction<BindingType> notifier){
        // Pruning first means collected observers are never called and their bindings are
        // released.
        bindings = ListUtil.filter(bindings, new ListUtil.IConditionalPredicate<BindingType>() {
            @Override
            public boolean test(BindingType binding) {
                return binding.isBound();
            }
        });
        if (bindings == null){
            bindings = new ArrayList<BindingType>();
        }

        // Listeners that subscribe or unsubscribe during the loop replace the bindings field, so
        // this loop keeps going over the filtered list taken above.
        for(BindingType binding : bindings){
            notifier.accept(binding);
        }
    }

    /**
     * An action performed on each live binding.
     * @param <BindingType> The type of the `Binding` the action is performed on.
     */
    interface IAction<BindingType> {
        void accept(BindingType binding);
    }



}
