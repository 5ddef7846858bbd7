package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import androidx.lifecycle.j;
import androidx.lifecycle.o;
import androidx.lifecycle.p;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Besides the normal LiveData observers, this keeps weak references to observers that are
 * FeedItemListeners and notifies a listener when the inactive hook runs.
 */
public class FeedLiveData<T> extends o<T> {
    private List<WeakReference<FeedDataManager.FeedItemListener>> observers;
    private FeedClearListener clearCallback;

    public FeedLiveData(FeedClearListener clearCallback) {
        this.observers = new ArrayList<>();
        this.clearCallback = clearCallback;
    }

    @Override
    public void a(j owner, p<? super T> observer) {
        super.a(owner, observer);
        if(observer instanceof FeedDataManager.FeedItemListener) {
            // Weak references let a listener be collected; cleared entries stay in the list until
            // that listener is removed.
            observers.add(new WeakReference<FeedDataManager.FeedItemListener>((FeedDataManager.FeedItemListener) observer));
        }
    }

    @Override
    public void a(p<? super T> observer) {
        super.a(observer);
        if(observer instanceof FeedDataManager.FeedItemListener) {
            for(WeakReference<FeedDataManager.FeedItemListener> reference : observers) {
                if(reference.get() == observer) {
                    // Removing while iterating is only safe because the method returns right
                    // after.
                    observers.remove(reference);
                    return;
                }
            }
        }
    }

    @Override
    protected void b() {
        super.b();
        if(clearCallback != null) {
            clearCallback.onCleared();
        }
    }

    /**
     * Returns the live list itself; callers must skip references whose get() is null.
     */
    public List<WeakReference<FeedDataManager.FeedItemListener>> getObservers() {
        return observers;
    }

    public interface FeedClearListener {
        void onCleared();
    }
}
