package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * Conceptual representation of an event that carries no value. Objects subscribe to it and are notified whenever it is fired.
 */
public final class PEEventObservable extends PEObservable<PEEventBinding> {

    /**
     * Bind an event handler that will handle what happens whenever the event is fired.
     * @param objectToBeReleased An object that receives the events.
     * @param listener An event handler that will be responsible for reacting whenever receiving an event.
     * @param <ObserverType> The type of the object that is subscribed to an event.
     */
    public <ObserverType> void subscribe(ObserverType objectToBeReleased, IPEEventListener<ObserverType> listener) {
        // Each object keeps at most one listener per observable; subscribing again replaces the
        // earlier one.
        PEEventBinding binding = new PEEventBinding(objectToBeReleased, listener);
        this.addBinding(binding);
    }

    /**
     * Cause an event to fire. As a result of this, all bound event handlers will execute. There are no guarantees about the order
     * in which the bound event handlers will run.
     */
    public void fireEvent(){
        // Listeners are called one after another on the calling thread, and none receives a value.
        notifyBindings(new IAction<PEEventBinding>() {
            @Override
            public void accept(PEEventBinding binding) {
                binding.delegate.invoke();
            }
        });
    }
}
