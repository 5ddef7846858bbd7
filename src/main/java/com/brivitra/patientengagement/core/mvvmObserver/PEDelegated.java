package com.brivitra.patientengagement.core.mvvmObserver;

import java.lang.ref.WeakReference;

/**
 * `PEDelegated` is an internal class that calls a bound callback with a value, passing it the bound observer. The observer is
 * only weakly referenced, so a delegate never keeps it alive; once the observer is released, invoking the delegate does nothing.
 * @param <Input> The type of the value the delegate is invoked with.
 */
final class PEDelegated<Input> {

    /**
     * A callback that reacts to the delegate being invoked.
     * @param <ObserverType> The type of the bound observer.
     * @param <Input> The type of the value the delegate is invoked with.
     */
    interface IPEDelegatedCallback<ObserverType, Input> {
        void call(ObserverType observer, Input input);
    }

    private WeakReference<Object> observerRef;
    private IPEDelegatedCallback<Object, Input> callback;

    /**
     * Binds an observer and the callback to call with it. A later bind replaces the earlier one.
     * @param observer The object passed to the callback.
     * @param callback The callback called when the delegate is invoked.
     * @param <ObserverType> The type of the observer.
     */
    @SuppressWarnings("unchecked")
    <ObserverType> void bind(ObserverType observer, IPEDelegatedCallback<ObserverType, Input> callback) {
        // Only a weak reference is held, so binding never keeps the observer alive; whoever
        // subscribes must keep it reachable.
        this.observerRef = new WeakReference<Object>(observer);
        // The unchecked cast holds because the callback is only ever called with the observer
        // bound alongside it.
        this.callback = (IPEDelegatedCallback<Object, Input>) callback;
    }

    /**
     * Calls the bound callback with the observer and the value, when a callback is bound and its observer is still alive.
     * @param input The value passed to the callback.
     */
    void invoke(Input input) {
        // Nothing has been bound yet, so invoking does nothing.
        if (callback == null || observerRef == null) { return; }

        // The observer is read once into a strong local, so it cannot be collected between the
        // null check and the call.
        Object observer = observerRef.get();
        if (observer == null) { return; }

        callback.call(observer, input);
    }
}
