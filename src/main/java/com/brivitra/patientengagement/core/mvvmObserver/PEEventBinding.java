package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * `PEEventBinding` is an internal class used to manage an explicit `bind` between an `PEEventObservable` and another
 * object that wants to be part of the downstream reaction from that `PEEventObservable`. The mechanism for binding an object to an
 * `eventObservable` is the `subscribe` method.
 */
class PEEventBinding extends PEBinding {
    /**
     * The delegate is called whenever the eventObservable is fired.
     */
    final PEEventDelegated delegate;

    /**
     * @param objectToBeReleased An object that subscribes to an event through an `PEEventObservable`.
     * @param listener An event handler that will be responsible for reacting to an event.
     * @param <ObserverType> The type of the object that is subscribed to an event.
     */
    <ObserverType> PEEventBinding(ObserverType objectToBeReleased, IPEEventListener<ObserverType> listener) {
        super(objectToBeReleased);

        delegate = new PEEventDelegated();
        // The observer passed to the listener comes from the delegate, so the listener should use
        // that argument rather than capture the subscriber.
        delegate.bind(objectToBeReleased, new PEEventDelegated.IPEDelegatedCallback<ObserverType>() {
            @Override
            public void call(ObserverType observer) {
                listener.onEvent(observer);
            }
        });
    }
}
