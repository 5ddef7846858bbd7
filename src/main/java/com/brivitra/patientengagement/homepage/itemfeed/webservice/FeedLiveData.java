/*
 * A MutableLiveData that also keeps a side list of those observers that implement
 * FeedLiveModel.FeedItemListener, reachable through getObservers. The observe and removeObserver
 * overrides keep that list in step with the LiveData's own registrations. When the last active
 * observer goes away, the clear callback fires.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FeedLiveData<T> extends MutableLiveData<T> {
    /**
     * Weak references mean this list alone does not keep a listener reachable, so callers of
     * getObservers must expect get() to return null.
     */
    private List<WeakReference<FeedLiveModel.FeedItemListener>> observers;
    private FeedClearListener clearCallback;

    public FeedLiveData(FeedClearListener clearCallback) {
        this.observers = new ArrayList<>();
        this.clearCallback = clearCallback;
    }

    @Override
    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        super.observe(owner, observer);
        if(observer instanceof FeedLiveModel.FeedItemListener) {
            observers.add(new WeakReference<FeedLiveModel.FeedItemListener>((FeedLiveModel.FeedItemListener) observer));
        }
    }

    @Override
    public void removeObserver(Observer<? super T> observer) {
        super.removeObserver(observer);
        if(observer instanceof FeedLiveModel.FeedItemListener) {
            for(WeakReference<FeedLiveModel.FeedItemListener> reference : observers) {
                // Compares by identity and removes only the first match; returning at once stops
                // iteration right after the list is modified.
                if(reference.get() == observer) {
                    observers.remove(reference);
                    return;
                }
            }
        }
    }

    @Override
    protected void onInactive() {
        // LiveData calls onInactive when its count of active observers drops to zero, e.g. when
        // the last observing lifecycle stops; a null callback is simply skipped.
        super.onInactive();
        if(clearCallback != null) {
            clearCallback.onFeedCleared();
        }
    }

    public List<WeakReference<FeedLiveModel.FeedItemListener>> getObservers() {
        return observers;
    }

    public interface FeedClearListener {
        void onFeedCleared();
    }
}
