package epic.mychart.android.library.springboard;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DownloadTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that either loads or handles loading custom features under Springboard.
 */

public class CustomFeatureLoadingFragment extends MyChartFragment implements CustomLinkService.CustomLinkCallback, DownloadTracker.CompletionListener {
    
    /**
     * The tracker is created with this fragment as its completion listener, so onAllLoaded and
     * isPaused below are called back by it.
     */
    private DownloadTracker featureLoader = new DownloadTracker(this);
    
    private ArrayList<CustomFeature> features = new ArrayList<>(0);
    private boolean didLoadCustomFeatures = false;
    
    private CustomFeaturesListener listener;
    
    // Set once the custom features have been requested, so the request isn't made twice.
    private boolean loadRequested = false;
    
    /**
     * Creates a new instance of CustomFeatureLoadingFragment.
     *
     * @return a new instance of CustomFeatureLoadingFragment
     */
    public static CustomFeatureLoadingFragment newInstance() {
        CustomFeatureLoadingFragment fragment = new CustomFeatureLoadingFragment();
        // Retaining the instance keeps the fields and the pending request across configuration
        // changes, so the load is not started again.
        fragment.setRetainInstance(true);
        return fragment;
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        
        // The hosting context must implement CustomFeaturesListener; any other host fails here at
        // attach time.
        if (context instanceof CustomFeaturesListener) {
            listener = (CustomFeaturesListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + CustomFeaturesListener.class.getName());
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment does not hold its activity; callbacks arriving while
        // detached would find listener null.
        listener = null;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    
        // Saved under fixed keys that restoreState reads back; both keys must change together.
        outState.putParcelableArrayList(".springboard.WPFeatureLoadingFragment#_features", features);
        outState.putBoolean(".springboard.WPFeatureLoadingFragment#_didLoadCustomFeatures", didLoadCustomFeatures);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When CurrencyFormatter.isLoggedIn() is false, nothing is restored or requested and the
        // listener is never told of features.
        if (CurrencyFormatter.isLoggedIn()) {
            restoreState(savedInstanceState);

            // Request only once per instance; if features were already loaded, skip the network
            // call and report the kept list.
            if (!loadRequested && !didLoadCustomFeatures) {
                CustomLinkService.getCustomFeatures(this);
                loadRequested = true;
                
            } else if (didLoadCustomFeatures) {
                // A null container skips the refill and goes straight to finishLoading with the
                // current list.
                onLinkListLoaded(null);
            }
        }
    }
    
    /**
     * Restores the state of this fragment from the Bundle provided.
     *
     * @param savedState the Bundle that has been passed to onSaveInstanceState
     */
    private void restoreState(Bundle savedState) {
        
        // An empty or missing bundle leaves the fields as they are, such as those kept by a
        // retained instance.
        if (savedState != null && !savedState.isEmpty()) {
            
            // Restore all of the fields
            features.clear();
            
            ArrayList<CustomFeature> savedFeatures = savedState.getParcelableArrayList(".springboard.WPFeatureLoadingFragment#_features");
            // The saved list is put by onSaveInstanceState, so it is expected to be present
            // whenever the bundle is non-empty.
            features.addAll(savedFeatures);
            
            didLoadCustomFeatures = savedState.getBoolean(".springboard.WPFeatureLoadingFragment#_didLoadCustomFeatures");
        }
    }
    
    /**
     * Gets any custom features of this fragment.
     *
     * @return a list of any custom features of this fragment.
     */
    public ArrayList<? extends SpringboardPatientItem> getFeatures() {
        return features;
    }
    
    /**
     * Whether the custom features were loaded.
     *
     * @return whether the custom features were loaded.
     */
    public boolean isDidLoadCustomFeatures() {
        return didLoadCustomFeatures;
    }
    
    @Override
    public void onLinkListLoaded(DataContainer<CustomFeature> dataContainer) {
        if (dataContainer != null) {
            features.clear();
            // Only features that pass filterVisible are kept and handed on.
            features.addAll(CustomFeature.filterVisible(dataContainer.getObjects()));
            applyFeatures(features);
        }
        
        finishLoading();
    }
    
    /**
     * Checks whether the feature loader is complete and gives the resulting features to the listener if it is.
     */
    private void finishLoading() {
        // The listener is told only once the tracker reports completion; otherwise onAllLoaded
        // delivers the result later.
        if (featureLoader.isComplete()) {
            didLoadCustomFeatures = true;
            listener.onFeaturesLoaded(features);
        }
    }
    
    /**
     * Hands the given features to the feature loader.
     */
    private void applyFeatures(ArrayList<CustomFeature> links) {
        featureLoader.loadFeatures(getContext(), links);
    }
    
    @Override
    public void onLinkLoadFailed(ServiceResult serviceResult) {
        // On failure the toast is shown and the listener still gets the current list, possibly
        // empty, and didLoadCustomFeatures stays false.
        Toast.makeText(getContext(), R.string.wp_main_customfeatureserror, Toast.LENGTH_LONG).show();
        listener.onFeaturesLoaded(features);
    }
    
    @Override
    public boolean isPaused() {
        // Needs an attached activity; it is called by the tracker to learn whether to stop.
        return getActivity().isFinishing();
    }
    
    @Override
    public void onAllLoaded() {
        // Marks the load as done so a recreated fragment reports the features instead of
        // requesting them again.
        didLoadCustomFeatures = true;
        listener.onFeaturesLoaded(features);
    }
    
    /**
     * Sets whether the custom features have been loaded.
     *
     * @param loaded whether the custom features have been loaded.
     */
    public void setDidLoadCustomFeatures(boolean loaded) {
        didLoadCustomFeatures = loaded;
    }
    
    public interface CustomFeaturesListener {
        void onFeaturesLoaded(List<? extends SpringboardPatientItem> features);
    }
}
