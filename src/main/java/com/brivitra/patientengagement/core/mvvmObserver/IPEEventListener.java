package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * An interface that defines what an event handler should do when an event that carries no value fires.
 * @param <ObserverType> The type of the object this event handler will call with.
 */
public interface IPEEventListener<ObserverType> {
    /**
     * A method to be overridden in order to handle events.
     * @param observer The object that subscribed this event handler.
     */
    void onEvent(ObserverType observer);
}
