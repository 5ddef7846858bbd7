package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * A `PEChangeObservable` represents a value that can mutate. When the `PEChangeObservable`'s value mutates, all event handlers that are bound to the `PEChangeObservable`
 * will be notified.
 */
public final class PEChangeObservable<Value> extends PEObservable<PEChangeBinding<Value>> {

    /**
     * Create a `PEChangeObservable` with a given initial value.
     * @param value The initial value used by this `PEChangeObservable`.
     */
    public PEChangeObservable(Value value){
        this.value = value;
    }

    private Value value;

    /**
     * @return the current value of this `PEChangeObservable`
     */
    public Value getValue() {
        return value;
    }

    /**
     * Set the value of this `PEChangeObservable`.
     * @param newValue The new value used by this `PEChangeObservable`.
     */
    public void setValue(Value newValue) {
        // The old value is captured before assignment so every listener sees the same before and
        // after pair.
        final Value oldValue = this.value;
        this.value = newValue;
        notifyBindings(new PEObservable.IAction<PEChangeBinding<Value>>() {
            @Override
            public void accept(PEChangeBinding<Value> binding) {
                // Reads the field at call time, so if a listener calls setValue again, later
                // listeners in this loop see the newer value with the older oldValue.
                binding.delegated.invoke(new PEChangeBinding.PEChangeOutputs<>(oldValue, PEChangeObservable.this.value));
            }
        });
    }

    /**
     * Binds an event handler to what happens when this `PEChangeObservable`'s value mutates. The bound event handler is called right away
     * with the current value.
     *
     * @param objectToBeReleased an object that receives the events; it is only weakly referenced.
     * @param listener an event handler that will be called when the value changes.
     * @param <ObserverType> The type of the object that receives the events.
     */
    public <ObserverType> void subscribe(ObserverType objectToBeReleased, IPEChangeEventListener<ObserverType, Value> listener) {
        PEChangeBinding<Value> binding = new PEChangeBinding<Value>(objectToBeReleased, listener);
        // Registering first means a listener that changes the value during the initial call also
        // notifies this binding.
        addBinding(binding);
        // The initial call passes null as the old value, so listeners cannot tell it from a change
        // that came from null.
        binding.delegated.invoke(new PEChangeBinding.PEChangeOutputs<Value>(null, value));
    }

    /**
     * Like `subscribe`, but the event handler is not called with the current value.
     */
    public <ObserverType> void addListener(ObserverType objectToBeReleased, IPEChangeEventListener<ObserverType, Value> listener) {
        // Like subscribe, this replaces any earlier binding held for the same observer on this
        // observable.
        PEChangeBinding<Value> binding = new PEChangeBinding<Value>(objectToBeReleased, listener);
        addBinding(binding);
    }

}
