package com.brivitra.patientengagement.core.mvvmObserver;

import java.lang.ref.WeakReference;

/**
 * Internal class representing that an object is bound to some other object. For example, when an EventObservable `A` is `subscribe`ed by some
 * Object `a`, `a` is an EventBinding that binds `A`. This may seem backwards, because it looks like `a` depends on `A` and not the other way
 * around; however, it's important to maintain the following property:
 * > it should never be possible for something to stick around in memory, without anything maintaining a strong reference to it.
 * The above property is violated if `A` maintains a collection of strong references to its binders, because no object maintains a strong
 * reference to `a`. If there were thousands of potential objects that bind `A`, maintaining a strong reference to all of them would bloat our memory.
 */
abstract class PEBinding {

    private WeakReference<Object> observerRef;


    /**
     * Constructs a `PEBinding` that holds a weak reference to the observer.
     * @param observer The object that wants to receive events.
     * @param <ObserverType> The type of the object that wants to receive events.
     */
    <ObserverType> PEBinding(ObserverType observer) {
        // Only a weak reference is kept, so holding a binding never keeps the observer alive; once
        // it is collected, isBound turns false and notifyBindings drops the binding.
        observerRef = new WeakReference<Object>(observer);
    }

    /**
     * Determines whether this binding binds an object that is still alive.
     */
    final boolean isBound() {
        return observerRef != null && observerRef.get() != null;
    }

    /**
     * Compares by identity, not equals, so two equal but distinct observers are treated as
     * different subscribers; a null observer never matches.
     */
    final boolean isBoundTo(Object observer){
        return observer != null && observerRef != null && observerRef.get() == observer;
    }

    /**
     * Returns the object that this binding binds to.
     */
    final Object getObserver() {
        // The reference is set in the constructor, so this guard only matters if that ever
        // changes; a collected observer also yields null here.
        if ( observerRef == null ) { return null; }

        return observerRef.get();
    }

}
