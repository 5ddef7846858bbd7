package epic.mychart.android.library.utilities;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import epic.mychart.android.library.images.ImageCallback;
import epic.mychart.android.library.images.ImageIdentity;
import epic.mychart.android.library.images.ImageLoader;
import epic.mychart.android.library.springboard.CustomFeature;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks asynchronous image downloads for a list of features and notifies a listener once all of them have
 * finished loading.
 *
 *
 */
public class DownloadTracker
{
    private CompletionListener listener;
    private int pendingCount = 0;
    /**
     * The completed count is atomic, while pendingCount is read and written without locking;
     * onFeatureReady is the only path that increments.
     */
    private AtomicInteger completedCount = new AtomicInteger(0);

    /**
     * Constructor that accepts a completion listener object, to dispatch events to
     *
     * @param listener the listener notified when all images have loaded
     */
    public DownloadTracker(CompletionListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the specified list of features, and will fire the listener.onAllLoaded() event when all features have
     * finished loading
     *
     * @param context
     * @param features
     */
    public void loadFeatures(Context context, ArrayList<CustomFeature> features) {
        // An empty or null list fires completion right away, so the listener must not be null
        // here; this path has no null check.
        if (features == null || features.size() == 0) {
            pendingCount = 0;
            listener.onAllLoaded();
            return;
        }

        // pendingCount is set before any load starts, so a callback that arrives synchronously
        // from loadImage already sees the right total.
        pendingCount = features.size();

        for (CustomFeature feature : features) {
            ImageLoader.loadImage(context, feature, callback);
        }
    }

    /**
     * Determines whether the download operation has completed or not.
     *
     * @return true if nothing is pending or all pending images have finished
     */
    public boolean isComplete() {
        return (pendingCount == 0 || completedCount.get() >= pendingCount);
    }

    /**
     * Called synchronously each time an image finishes loading or fails to load
     */
    private synchronized void onFeatureReady() {
        // After completion, reset() makes pendingCount 0, so late or duplicate callbacks return
        // here and the listener fires only once.
        if (isComplete()) {
            return;
        }

        if (listener != null) {
            // Don't fire the listener if we're paused
            if (listener.isPaused()) {
                // A callback that arrives while paused returns before counting, so that load is
                // never counted and completion may not fire for this batch.
                return;
            }

            if (completedCount.incrementAndGet() >= pendingCount) {
                // Reset to 0 so this event only fires once. If a new job is started, this has to be reset anyway in
                // loadFeatures(), so it isn't the end of the world to reset here
                reset();

                // Announce to the listener that we've finished
                listener.onAllLoaded();
            }
        }
    }

    /**
     * Resets the tracker so it can be reused for a new task
     */
    private void reset() {
        pendingCount = 0;
        completedCount.set(0);
    }

    /**
     * Interface used to listen for completion events. The pause status of the listener is also tracked so events
     * will not be fired when the listener is paused.
     *
     *
     */
    public interface CompletionListener {
        void onAllLoaded();
        boolean isPaused();
    }

    // Used to track when all the images have finished loading
    private ImageCallback callback = new ImageCallback() {
        @Override
        public void onImageLoaded(BitmapDrawable drawable, ImageIdentity imageIdentity) {
            // Successes and errors both count toward completion; only CustomFeature identities get
            // the icon stored.
            if (imageIdentity instanceof CustomFeature) {
                CustomFeature feature = (CustomFeature)imageIdentity;
                feature.setIcon(drawable.getBitmap());

                if (feature.getType() == CustomFeature.FeatureType.STANDARD) {
                    feature.getActivityKey().putWebIcon(drawable.getBitmap());
                }
            }

            onFeatureReady();
        }

        @Override
        public void onImageError(ImageIdentity imageIdentity) {
            onFeatureReady();
        }
    };
}
