package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * An interface that defines what an event handler should do. Along with the observer, it receives some extra EventInfo to describe
 * the specific state of this call.
 * @param <ObserverType> The type of the object this event handler will call with.
 * @param <EventInfo> The type of additional EventInfo to describe the specific state of this call.
 */
public interface IPEEventInfoListener<ObserverType,EventInfo> {
    /**
     * A method to be overridden in order to handle events.
     * @param observer The object that subscribed this event handler.
     * @param eventInfo Additional information describing this event.
     */
    void onEvent(ObserverType observer, EventInfo eventInfo);
}
