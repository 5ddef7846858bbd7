package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * An interface that defines what an event handler should do.
 * @param <ObserverType> The type of the object this event handler will call with.
 * @param <Value> The type of the value this event handler contains.
 */
public interface IPEChangeEventListener<ObserverType, Value> {
    /**
     * A method to be overridden in order to handle events.
     * @param observer The object that subscribed this event handler.
     * @param oldVal The value of this event before it changed.
     * @param newVal The value of this event after it changed.
     */
    void onChange(ObserverType observer, Value oldVal, Value newVal);
}
