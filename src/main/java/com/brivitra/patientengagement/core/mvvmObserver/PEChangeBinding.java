package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * `PEChangeBinding` is an internal class used to manage an explicit `bind` between a `PEChangeObservable` and another
 * object that wants to be part of the downstream reaction from that `PEChangeObservable`. The mechanism for binding an object to a
 * `changeObservable` is the `subscribe` method.
 */
final class PEChangeBinding<Value> extends PEBinding {
    /**
     * A delegate is an object that is bound to this `PEChangeBinding`, and is called upon whenever the observable emits a
     * change event.
     */
    PEDelegated<PEChangeBinding.PEChangeOutputs<Value>> delegated;

    /**
     * `ChangeOutputs` is a class that represents the old value and new value of a given `ChangeEvent`.
     */
    static class PEChangeOutputs<OutputValue> {
        /**
         * Null for the initial call made by subscribe, where there is no earlier value.
         */
        OutputValue oldValue;
        OutputValue newValue;

        PEChangeOutputs(OutputValue oldValue, OutputValue newValue){
            this.oldValue = oldValue;
            this.newValue = newValue;
        }
    }


    /**
     * @param observer An object that is interested in reacting to the events that are propagated by a `PEChangeObservable`.
     * @param listener An event callback that will be called whenever the observer receives a change event emitted by a `PEChangeObservable`.
     */
    <ObserverType> PEChangeBinding(ObserverType observer, IPEChangeEventListener<ObserverType, Value> listener) {
        super(observer);
        this.delegated = new PEDelegated<PEChangeOutputs<Value>>();
        // The callback receives the observer from the delegate rather than capturing it, so this
        // binding holds no strong reference to the observer beyond what PEDelegated keeps.
        this.delegated.bind(observer, new PEDelegated.IPEDelegatedCallback<ObserverType, PEChangeOutputs<Value>>() {
            @Override
            public void call(ObserverType observer, PEChangeOutputs<Value> outputs) {
                // Outputs being null still reaches the listener, as a change from null to null.
                if (outputs == null){
                    listener.onChange(observer, null, null);
                } else {
                    listener.onChange(observer, outputs.oldValue, outputs.newValue);
                }
            }
        });
    }

}
