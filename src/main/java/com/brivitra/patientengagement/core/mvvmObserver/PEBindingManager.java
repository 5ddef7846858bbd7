package com.brivitra.patientengagement.core.mvvmObserver;

import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.core.utilities.MapUtil;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps track of which `PEObservable`s each object has subscribed to, so that an object can be unsubscribed from all of them at once
 * by calling `unbind`. Both the objects and the observables are held through weak references.
 */
public final class PEBindingManager {

    private HashMap<WeakReference<Object>, List<WeakReference<PEObservable>>> bindings;
    private static PEBindingManager instance;

    /**
     * A private constructor to ensure that a `PEBindingManager` can only be instantiated internally.
     */
    private PEBindingManager() {}

    /**
     * The `PEBindingManager` is a singleton object. User should only have one instance of this class.
     * @return a static instance of the `PEBindingManager`.
     */
    private static PEBindingManager getInstance(){
        // Lazy creation with no locking, so this singleton assumes all calls come from one thread.
        if (instance == null){
            instance = new PEBindingManager();
        }
        return instance;
    }

    /**
     * This method will unsubscribe an object from all the events that it had subscribed through each of the `PEObserable`s that maintains a
     * reference to it. After this method has been called, the binder will no longer be bound and will release it, enabling the GC to
     * de-allocate it.
     * @param binder An object from which we should unbind.
     */
    public static void unbind(final Object binder){
        final PEBindingManager bindingManager = getInstance();
        // Null when the binder is null or was never registered, in which case there is nothing to
        // unsubscribe.
        List<WeakReference<PEObservable>> observables = bindingManager.getObservables(binder);
        if (observables == null) { return; }

        for(final WeakReference<PEObservable> observableRef : observables ){
            if (observableRef == null || observableRef.get() == null) { continue; }

            // get() is called again here, so the observable can in principle be collected between
            // the check and this call.
            observableRef.get().unsubscribe(binder);
        }

        // Removes the binder's entry only after every observable has dropped it; each unsubscribe
        // above has already filtered this entry's list through removeObservable.
        bindingManager.bindings = MapUtil.removeMatching(bindingManager.bindings, new MapUtil.IConditionalPredicate<WeakReference<Object>, List<WeakReference<PEObservable>>>() {
            @Override
            public boolean test(WeakReference<Object> first, List<WeakReference<PEObservable>> second) {
                Object object = null;
                if (!(first == null)){
                    object = first.get();
                }
                return object != null && object == binder;
            }
        });

        // Dropping the singleton once nothing live remains lets the whole map be collected; the
        // next register creates a fresh instance.
        if (!bindingManager.hasLiveBindings()){
            instance = null;
        }
    }

    /**
     * Removes the `observable` from the list of observables registered for the `binder`.
     * @param binder whose list to remove it from
     * @param observable what to remove
     */
    static void removeObservable(final Object binder, final PEObservable observable){
        final PEBindingManager bindingManager = getInstance();
        bindingManager.bindings = MapUtil.transform(bindingManager.bindings, new MapUtil.ITransformPredicate<WeakReference<Object>, List<WeakReference<PEObservable>>>() {
            @Override
            public AbstractMap.SimpleEntry<WeakReference<Object>, List<WeakReference<PEObservable>>> transform(WeakReference<Object> first, List<WeakReference<PEObservable>> second) {
                // Entries for other binders, or whose binder has been collected, pass through
                // unchanged.
                if (first == null || first.get() == null || first.get() != binder){
                    return new AbstractMap.SimpleEntry<WeakReference<Object>, List<WeakReference<PEObservable>>>(first, second);
                }

                List<WeakReference<PEObservable>> newObservables = ListUtil.filter(second, new ListUtil.IConditionalPredicate<WeakReference<PEObservable>>() {
                    @Override
                    public boolean test(WeakReference<PEObservable> first) {
                        //remove all references to the observable
                        return !(first != null && first.get() != null && first.get() == observable);
                    }
                });
                return new AbstractMap.SimpleEntry<WeakReference<Object>, List<WeakReference<PEObservable>>>(first, newObservables);
            }
        });
    }

    /**
     * Ensures that the PEBindingManager keeps track of all the `PEObservable`s to which the binder is bound.
     * @param binder An object that has been bound to the observable.
     * @param observable An observable that has binded to the observer.
     */
    static void register(final Object binder, final PEObservable observable){
        PEBindingManager bindingManager = getInstance();
        // Pruning on each register keeps the map from growing with entries whose binder or
        // observables have all been collected.
        bindingManager.removeStaleEntries();
        if (bindingManager.bindings == null){
            bindingManager.bindings = new HashMap<WeakReference<Object>, List<WeakReference<PEObservable>>>();
        }
        List<WeakReference<PEObservable>> observables = bindingManager.getObservables(binder);


        if (observables == null){
            observables = new ArrayList<WeakReference<PEObservable>>();
        }

        // Identity check, so registering the same observer with the same observable twice adds
        // only one reference.
        boolean conatinsObservable = ListUtil.anyMatch(observables, new ListUtil.IConditionalPredicate<WeakReference<PEObservable>>() {
            @Override
            public boolean test(WeakReference<PEObservable> first) {
                PEObservable tempObservable = null;
                if (!(first == null)){
                    tempObservable = first.get();
                }
                return tempObservable != null && tempObservable == observable;
            }
        });

        if (!conatinsObservable) {
            observables.add(new WeakReference<PEObservable>(observable));
        }
        // Lookup is by the referent, not by the WeakReference key, because a new WeakReference is
        // never equal to the one already stored.
        boolean containsBinder = MapUtil.anyMatch(bindingManager.bindings, new MapUtil.IConditionalPredicate<WeakReference<Object>, List<WeakReference<PEObservable>>>() {
            @Override
            public boolean test(WeakReference<Object> first, List<WeakReference<PEObservable>> second) {
                Object object = null;
                if (!(first == null)){
                    object = first.get();
                }
                return object != null && object == binder;
            }
        });
        if (containsBinder){
            // The matched entry is replaced under a new WeakReference key holding the same binder.
            bindingManager.bindings = MapUtil.replaceMatching(bindingManager.bindings, new WeakReference<Object>(binder), observables, new MapUtil.IConditionalPredicate<WeakReference<Object>, List<WeakReference<PEObservable>>>() {
                @Override
                public boolean test(WeakReference<Object> first, List<WeakReference<PEObservable>> second) {
                    Object object = null;
                    if (!(first == null)){
                        object = first.get();
                    }
                    return object != null && object == binder;
                }
            });
        }
        else{
            bindingManager.bindings.put(new WeakReference<Object>(binder), observables);
        }

    }

    /**
     * Removes `stale` references of any `Observer` or `PEObservable` for which the `.get()` method returns `null`. See inline comments to
     * understand the terms `stale` and `live`.
     */
    private void removeStaleEntries(){
        /// dead binders are all binders with no observable dependents
        bindings = MapUtil.transform(bindings, new MapUtil.ITransformPredicate<WeakReference<Object>, List<WeakReference<PEObservable>>>() {
            @Override
            public AbstractMap.SimpleEntry<WeakReference<Object>, List<WeakReference<PEObservable>>> transform(WeakReference<Object> binder, List<WeakReference<PEObservable>> observables) {
                // Returning null from the transform drops the whole entry: the binder is gone or
                // none of its observables are alive.
                if (isStale(binder, observables)){
                    return null;
                }

                List<WeakReference<PEObservable>> liveObservables = ListUtil.filter(observables, new ListUtil.IConditionalPredicate<WeakReference<PEObservable>>() {
                    @Override
                    public boolean test(WeakReference<PEObservable> first) {
                        return !(first == null || first.get() == null);
                    }
                });

                return new AbstractMap.SimpleEntry<WeakReference<Object>, List<WeakReference<PEObservable>>>(binder, liveObservables);
            }
        });
    }

    /**
     * Determines whether any entry still has a live binder with at least one live observable.
     */
    private boolean hasLiveBindings(){
        // Assumes bindings is non-null; unbind only reaches here after getObservables found an
        // entry.
        for(Map.Entry<WeakReference<Object>, List<WeakReference<PEObservable>>> entry : bindings.entrySet()){
            if (!isStale(entry)){
                return true;
            }
        }
        return false;
    }

    /**
     * @param entry An object - observable entry.
     * @return Returns true when the binder or all of its observables have been released and are pending deletion.
     */
    private boolean isStale(Map.Entry<WeakReference<Object>, List<WeakReference<PEObservable>>> entry) {
        return isStale(entry.getKey(), entry.getValue());
    }


    /**
     * @return Returns true when the binder or all of its observables have been released and are pending deletion.
     */
    private boolean isStale(WeakReference<Object> binder, List<WeakReference<PEObservable>> observables){
        if (binder == null || binder.get() == null){
            return true;
        }

        // One live observable is enough to keep the entry; null and cleared references are
        // skipped. An empty list counts as stale.
        for(WeakReference<PEObservable> observable : observables){
            if (observable == null || observable.get() == null) { continue; }
            return false;
        }

        return true;
    }

    /**
     * @param binder An object that may or may not have bindings.
     * @return Returns the list of all observables registered for this object, or null if there is none.
     */
    private List<WeakReference<PEObservable>> getObservables(final Object binder){
        if (binder == null){
            return null;
        }

        // Returns the first entry whose referent is this exact binder; a register that finds a
        // match keeps at most one per binder.
        List<WeakReference<PEObservable>> observable = MapUtil.findValue(bindings, new MapUtil.IConditionalPredicate<WeakReference<Object>, List<WeakReference<PEObservable>>>() {
            @Override
            public boolean test(WeakReference<Object> first, List<WeakReference<PEObservable>> second) {
                return !(first == null || first.get() == null) && first.get() == binder;
            }
        });
        return observable;
    }
}
