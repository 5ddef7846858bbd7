package com.brivitra.patientengagement.homepage;

import androidx.lifecycle.ViewModel;

/**
 * ViewModel that stores a loadState
 */
public abstract class LoadStateViewModel extends ViewModel {

    //the current loading state
    protected LoadState loadState = LoadState.UNSPECIFIED;

    /**
     * The internal state of the model, indicating if and how loading completed
     */
    public enum LoadState {
        //The initial value before any loading state is set
        UNSPECIFIED,
        //State value indicating that something is currently loading
        LOADING,
        //State value indicating loading completed with successful results
        SUCCESS,
        //State value indicating loading completed with failure results
        FAILURE,
        //State value indicating loading was canceled before completion
        CANCELED
    }

    /**
     * @return the state of the load
     */
    public LoadState getLoadState() {
        // Subclasses set loadState directly; no change notice is sent, so callers must poll this
        // value.
        return loadState;
    }

}
