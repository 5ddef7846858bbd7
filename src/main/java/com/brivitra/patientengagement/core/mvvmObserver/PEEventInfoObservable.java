package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * Representation of an event source with context. This is similar to an `PEEventObservable` except that the object that is passed
 * into the subscribed listener contains more context information to describe the state of the call.
 * @param <EventInfo> The type of additional event context ("Event Info"). This can be any object that can contain information.
 */
public final class PEEventInfoObservable<EventInfo> extends PEObservable<PEEventInfoBinding<EventInfo>> {

    /**
     * Bind an event handler that will handle what happens whenever the event is fired.
     * @param objectToBeReleased An object that receives the events.
     * @param listener An event handler that will be responsible for reacting whenever receiving an event.
     * @param <ObserverType> The type of the object that is subscribed to an event.
     */
    public <ObserverType> void subscribe(ObserverType objectToBeReleased, IPEEventInfoListener<ObserverType,EventInfo> listener) {
        // A second subscribe by the same object replaces its earlier listener rather than adding
        // another.
        PEEventInfoBinding<EventInfo> binding = new PEEventInfoBinding<EventInfo>(objectToBeReleased, listener);
        addBinding(binding);
    }

    /**
     * Cause an event to fire. As a result of this, all bound event handlers will execute. There are no guarantees about the order
     * in which the bound event handlers will run.
     */
    public void fireEvent(final EventInfo eventInfo){
        // Bindings whose observer has been collected are pruned before the loop, so their
        // listeners never run.
        notifyBindings(new IAction<PEEventInfoBinding<EventInfo>>() {
            @Override
            public void accept(PEEventInfoBinding<EventInfo> binding) {
                binding.delegate.invoke(eventInfo);
            }
        });
    }
}
