package com.brivitra.patientengagement.core.mvvmObserver;

import java.lang.ref.WeakReference;

/**
 * `PEEventDelegated` is an internal class that calls a bound callback, passing it the bound observer, for events that carry no
 * value. The observer is only weakly referenced; once it is released, invoking the delegate does nothing.
 */
final class PEEventDelegated {

    /**
     * A callback that reacts to the delegate being invoked.
     * @param <ObserverType> The type of the bound observer.
     */
    interface IPEDelegatedCallback<ObserverType> {
        void call(ObserverType observer);
    }

    private WeakReference<Object> observerRef;
    private IPEDelegatedCallback<Object> callback;

    /**
     * Binds an observer and the callback to call with it. A later bind replaces the earlier one.
     * @param observer The object passed to the callback.
     * @param callback The callback called when the delegate is invoked.
     * @param <ObserverType> The type of the observer.
     */
    @SuppressWarnings("unchecked")
    <ObserverType> void bind(ObserverType observer, IPEDelegatedCallback<ObserverType> callback) {
        // A weak reference, so a released observer silently stops receiving events.
        this.observerRef = new WeakReference<Object>(observer);
        // The cast is unchecked but holds, since invoke passes only the observer bound here.
        this.callback = (IPEDelegatedCallback<Object>) callback;
    }

    /**
     * Calls the bound callback with the observer, when a callback is bound and its observer is still alive.
     */
    void invoke() {
        // Invoking before any bind is a no-op.
        if (callback == null || observerRef == null) { return; }

        // A strong local pins the observer for the duration of the call.
        Object observer = observerRef.get();
        if (observer == null) { return; }

        callback.call(observer);
    }
}
