/*
 * Loads tutorial definitions from raw JSON resources and decides whether, and when, a tutorial
 * dialog is shown over a fragment. The static methods all work through a single shared instance,
 * and each of them returns early when that instance is absent. showTutorial stores the model with
 * a weak reference to its fragment, then posts the show to the main thread. Before showing, the
 * shown-before and allowed checks are made through the host, and then the fragment is checked for
 * a still-visible step. The active tutorial ID is set here and by the dialog through
 * setActiveTutorialId and clearActiveTutorialId, and it blocks a second show of the same ID.
 */
package com.brivitra.patientengagement.core.ui.tutorials;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

/**
 * API for controlling when tutorials are shown and validating that they can be shown
 */
public class PETutorialController {

    /**
     * Shared instance read by every static entry point; while it is null, all of them are no-ops,
     * and the getters and loaders in it return null.
     */
    private static PETutorialController sInstance;

    /**
     * ID of the tutorial currently on screen; null or empty means none is showing.
     */
    private String activeTutorialId;
    /**
     * Latest requested tutorial; being non-null is what updateHost reports as tutorial visibility.
     */
    private TutorialData tutorialData;
    private IPETutorialHost host;

    /**
     * Returns null for a null context; otherwise reads the raw resource with the given ID and
     * hands it to parseTutorial.
     */
    public static PETutorialUIModel loadTutorial(@Nullable Context context, int resourceId, @NonNull PatientContext patientContext, @Nullable HashMap<String, CharSequence> replacementValues) {
        if (context == null) {
            return null;
        }
        return parseTutorial(context, context.getResources().openRawResource(resourceId), patientContext, replacementValues);
    }

    public static PETutorialUIModel loadTutorial(@Nullable Context context, int resourceId, @NonNull PatientContext patientContext) {
        return loadTutorial(context, resourceId, patientContext, null);
    }

    /**
     * Decodes the stream as UTF-8 JSON with Gson, then gives every step the same replacement map
     * so step descriptions can substitute keys; a null map leaves the steps untouched.
     */
    private static PETutorialUIModel parseTutorial(@NonNull Context context, @NonNull InputStream inputStream, PatientContext patientContext, @Nullable HashMap<String, CharSequence> replacementValues) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        PETutorialUIModel model = GsonUtil.getGson().fromJson(reader, PETutorialUIModel.class);
        if (model != null) {
            model.setPatientContext(patientContext);
            if (replacementValues != null) {
                for (PETutorialStepUIModel step : model.getTutorialSteps()) {
                    step.setReplacements(replacementValues);
                }
            }
        }
        return model;
    }

    public static void showTutorial(PETutorialUIModel tutorialModel, Fragment fragment) {
        PETutorialController instance = getInstance();
        if (instance == null) {
            return;
        }
        // Only a call with dispose true marks a tutorial as shown, so passing false here releases
        // the previous tutorial without recording it as seen.
        if (instance.hasActiveTutorial()) {
            notifyHost(instance.tutorialData != null ? instance.tutorialData.getModel() : null, false);
        }
        // The new request replaces the old one, and it is never forced, so the shown-before and
        // allowed checks in shouldShow apply.
        instance.tutorialData = new TutorialData(tutorialModel, fragment);
        instance.scheduleShow(instance.tutorialData,false);
        updateHost();
    }

    public static void dismissTutorial(@Nullable PETutorialUIModel tutorialModel) {
        PETutorialController instance = getInstance();
        if (instance == null) {
            return;
        }
        if (tutorialModel == null || instance.tutorialData == null) {
            return;
        }
        // A dismiss for a different tutorial ID leaves the current request in place.
        if (tutorialModel.getTutorialId().equals(instance.tutorialData.getModel().getTutorialId())) {
            notifyHost(instance.tutorialData.getModel(), false);
            instance.tutorialData = null;
        }
        // Runs whenever both arguments are non-null, even when the IDs differ, so the host is
        // re-synced either way.
        updateHost();
    }

    /**
     * Returns true if the tutorial step has a valid description and either is associated with a visible view
     * or has no view ID.
     */
    static boolean isStepVisible(@Nullable PETutorialStepUIModel step, @NonNull AppCompatActivity activity, PatientContext patientContext) {
        if (step == null) {
            return false;
        }

        View view = activity.findViewById(step.getViewResId(activity));
        Rect rect = new Rect();
        // A view that is missing or not VISIBLE keeps the rect at 0x0.
        if (view != null && view.getVisibility() == View.VISIBLE) {
            view.getDrawingRect(rect);
        }
        boolean hasViewToShow = false;
        // Example: a GONE target gives a 0x0 rect, so the step passes only when it names no
        // resolvable view ID.
        if (rect.width() > 0 && rect.height() > 0) {
            hasViewToShow = true;
        } else {
            // An empty highlight is only acceptable if the step has no view ID
            hasViewToShow = !step.hasViewId(activity);
        }

        // A step with no resolvable description string is always rejected, even when its view is
        // on screen.
        return !StringUtils.isNullOrEmpty(step.getDescription(activity, patientContext)) && hasViewToShow;
    }

    private static PETutorialController getInstance() {
        return sInstance;
    }

    /**
     * Host visibility follows the stored request, not whether the dialog has actually appeared.
     */
    public static void updateHost() {
        PETutorialController instance = getInstance();
        if (instance == null) {
            return;
        }
        instance.host.setTutorialVisible(instance.tutorialData != null);
    }

    // Pairs a tutorial model with a fragment for showing that tutorial
    private static class TutorialData {

        private final PETutorialUIModel model;
        /**
         * Weak reference, so a stored request does not keep a closed fragment alive; once it is
         * collected, showFragment quietly does nothing.
         */
        private final WeakReference<Fragment> fragmentRef;

        TutorialData(PETutorialUIModel model, Fragment fragment) {
            this.model = model;
            fragmentRef = new WeakReference<>(fragment);
        }

        public PETutorialUIModel getModel() {
            return model;
        }

        public Fragment getFragment() {
            return fragmentRef.get();
        }
    }

    /**
     * Records that the tutorial with the given ID has begun showing
     */
    static void setActiveTutorialId(String tutorialId) {
        PETutorialController instance = getInstance();
        if (instance == null || tutorialId == null) {
            return;
        }
        instance.activeTutorialId = tutorialId;
    }

    /**
     * Records that the tutorial with the given ID has stopped showing.
     */
    static void clearActiveTutorialId(String tutorialId) {
        PETutorialController instance = getInstance();
        if (instance == null || tutorialId == null) {
            return;
        }
        // Clears only a matching ID, so stopping an older dialog cannot wipe the ID of a newer
        // tutorial.
        if (instance.activeTutorialId != null && instance.activeTutorialId.equals(tutorialId)) {
            instance.activeTutorialId = null;
        }
    }

    private boolean hasActiveTutorial() {
        return !StringUtils.isNullOrEmpty(activeTutorialId);
    }

    private boolean canShowTutorials() {
        return host.isTutorialAllowed();
    }

    static void notifyHost(PETutorialUIModel tutorialModel, boolean dispose) {
        PETutorialController instance = getInstance();
        if (instance == null || tutorialModel == null) {
            return;
        }

        // Marks the tutorial as seen only while some tutorial is active and the call asks to
        // dispose it.
        if (instance.hasActiveTutorial() && dispose) {
            instance.host.markTutorialShown(tutorialModel.getTutorialId());
        }
    }

    /**
     * Returns true if any step of the tutorial can be shown in the activity of the given view.
     */
    private boolean hasVisibleStep(@Nullable PETutorialUIModel model, @Nullable View view) {
        if (model != null) {
            List<PETutorialStepUIModel> models = model.getTutorialSteps();
            // Steps are checked against the activity that owns the fragment's view; if that view
            // is not a ViewGroup or its context is not an AppCompatActivity, the result is false.
            if (view instanceof ViewGroup && view.getContext() instanceof AppCompatActivity) {
                for (int i = 0; i < models.size(); i++) {
                    if (isStepVisible(models.get(i), (AppCompatActivity) view.getContext(), model.getPatientContext())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns null when there is no instance or host; step replacement then leaves the text
     * unchanged.
     */
    static HashMap<String, CharSequence> getReplacementValues() {
        PETutorialController instance = getInstance();
        if (instance != null && instance.host != null) {
            return instance.host.getReplacementValues();
        }
        return null;
    }

    private void scheduleShow(final TutorialData tutorialData, final boolean forced) {
        if (tutorialData == null) {
            return;
        }
        PETutorialUIModel model = tutorialData.getModel();
        // StringUtils.areEqual guards against showing the same tutorial twice while it is still on
        // screen.
        if (model == null || StringUtils.areEqual(activeTutorialId, model.getTutorialId())) {
            // There is already a tutorial showing with this ID
            return;
        }
        // A forced show skips both the shown-before and the allowed checks.
        if (!(forced || shouldShow(model))) {
            return;
        }
        // Show the tutorial fragment on the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        // The show is deferred, so the checks in showFragment run later against the view state at
        // that time.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showFragment(tutorialData, forced);
            }
        });
    }

    private void showFragment(TutorialData tutorialData, boolean forced) {
        PETutorialUIModel model = tutorialData.getModel();
        Fragment fragment = tutorialData.getFragment();
        if (model == null || fragment == null) {
            return;
        }
        // Without a fragment manager the caller fragment is no longer attached.
        FragmentManager manager = fragment.getFragmentManager();
        if (manager == null) {
            // If the caller fragment has already closed then we cannot show the tutorial
            return;
        }
        if (hasVisibleStep(model, fragment.getView())) {
            // Set before the dialog starts, so a repeat scheduleShow for this ID is rejected
            // straight away.
            activeTutorialId = model.getTutorialId();
            PETutorialFragment tutorialFragment = PETutorialFragment.newInstance(model, forced);
            FragmentTransaction transaction = manager.beginTransaction();
            // The dialog is added to the back stack and tagged with the tutorial ID.
            transaction.addToBackStack(null);
            tutorialFragment.show(transaction, model.getTutorialId());
        }
    }

    /**
     * hasBeenShown is checked first; the host's allowed flag is consulted only for unseen
     * tutorials.
     */
    private boolean shouldShow(PETutorialUIModel model) {
        return !host.hasBeenShown(model.getTutorialId()) && canShowTutorials();
    }
}
