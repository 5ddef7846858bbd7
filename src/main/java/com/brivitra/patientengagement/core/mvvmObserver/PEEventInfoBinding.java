/*
 * Links one observer to an IPEEventInfoListener: the superclass holds the observer weakly, and the
 * delegate passes each event's info from PEEventInfoObservable.fireEvent on to the listener's
 * onEvent.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * Whenever the eventObservable is fired, the delegate will be notified.
 */
class PEEventInfoBinding<EventInfo> extends PEBinding {
    final PEDelegated<EventInfo> delegate;

    <ObserverType> PEEventInfoBinding(ObserverType objectToBeReleased, IPEEventInfoListener<ObserverType, EventInfo> listener) {
        super(objectToBeReleased);

        delegate = new PEDelegated<EventInfo>();
        delegate.bind(objectToBeReleased, new PEDelegated.IPEDelegatedCallback<ObserverType, EventInfo>() {
            @Override
            public void call(ObserverType observer, EventInfo obj) {
               // Uses the observer handed in by the delegate instead of capturing
               // objectToBeReleased in this callback.
               listener.onEvent(observer, obj);
            }
        });
    }

}
