package com.brivitra.patientengagement.core.ui.tutorials;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A tutorial dialog designed to briefly inform a patient about the features of any given view.
 * This displays the steps of the tutorial based on its arguments.
 */
public class PETutorialFragment extends DialogFragment {

    private static final String FRAGMENT_TAG = ".ui.tutorials.PETutorialFragment";

    private PETutorialUIModel tutorialModel;

    private PETutorialStepUIModel currentStep;
    private PETutorialUIModel filteredModel;

    private View overlayView;    // Hides non-highlighted areas
    private TextView moreHelpButton;

    private PETutorialProgressBar progressBar;
    private ImageView nextButton;
    private ImageView backButton;
    private Button finishButton;

    private ImageView iconView;
    private TextView descriptionView;

    private View targetView;
    private boolean isForced;
    private int savedTop, savedRight, savedLeft, savedBottom;
    private int currentStepIndex;

    private Guideline leftGuideline, topGuideline, rightGuideline, bottomGuideline;

    public PETutorialFragment() {
    }

    /**
     * Generates a new instance of the fragment with arguments of every field of the PETutorialModel object and each
     * field of every PETutorialStepModel object
     *
     * @param tutorialModel UI model for the tutorial steps to be displayed
     * @param forced        whether to display Tutorial even if it is completed
     * @return fragment class to display tutorial
     */
    public static PETutorialFragment newInstance(PETutorialUIModel tutorialModel, boolean forced) {
        PETutorialFragment fragment = new PETutorialFragment();
        Bundle args = new Bundle();
        // Argument keys are prefixed with the fragment tag; onCreate must read the same keys.
        args.putParcelable(FRAGMENT_TAG + "._tutorialModel", tutorialModel);
        args.putBoolean(FRAGMENT_TAG + "._isForced", forced);
        fragment.setArguments(args);
        return fragment;
    }

    private static Rect getViewBounds(View view) {
        int[] viewCoordinates = new int[2];
        view.getLocationOnScreen(viewCoordinates);

        // adjust view coordinates by the top of the window's visible display frame
        Rect rect = new Rect();
        view.getWindowVisibleDisplayFrame(rect);
        // Converts screen Y into the dialog's coordinate space by removing the status-bar offset;
        // e.g. screen top 300 with frame top 72 gives 228.
        viewCoordinates[1] -= rect.top;

        // Width and height are added after the shift, so the rect keeps the view's real size.
        return new Rect(viewCoordinates[0], viewCoordinates[1],
                viewCoordinates[0] + view.getWidth(),
                viewCoordinates[1] + view.getHeight());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            tutorialModel = getArguments().getParcelable(FRAGMENT_TAG + "._tutorialModel");
            isForced = getArguments().getBoolean(FRAGMENT_TAG + "._isForced", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.wp_tutorial_fragment, container, false);

        return v;
    }

    @Override
    public void onStop() {
        // Assumes onCreate received a model; a fragment created without arguments would fail here.
        PETutorialController.clearActiveTutorialId(tutorialModel.getTutorialId());
        super.onStop();
    }

    private void dismissTutorial() {
        // Dismisses the dialog first, then reports a disposing notification so the host records
        // the tutorial as shown.
        dismiss();
        PETutorialController.notifyHost(tutorialModel, true);

    }

    /**
     * Returns the icon resource of the current stepUIModel
     *
     * @return an int with the id of the resource of the current icon displayed
     */
    private int getStepIconResId() {
        if (currentStep != null) {
            return currentStep.getIconResId(getContext());
        }
        // 0 means no icon; hasStepIcon relies on this value.
        return 0;
    }

    @Nullable
    private CharSequence getStepText() {
        if (currentStep != null) {
            return currentStep.getDescription(getContext(), tutorialModel.getPatientContext());
        }
        return null;
    }

    /**
     * Checks whether the current step should display an icon
     *
     * @return assumes false if currentStep object is null or getStepIconResId() is 0
     */
    private boolean hasStepIcon() {
        return currentStep != null && getStepIconResId() != 0;
    }

    /**
     * Sets up the initial layout of widgets for the tutorial fragment
     *
     * @param view               created from onCreateView
     * @param savedInstanceState created from onCreate
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBar = (PETutorialProgressBar) view.findViewById(R.id.tutorial_progress);
        nextButton = (ImageView) view.findViewById(R.id.tutorialNextButton);
        backButton = (ImageView) view.findViewById(R.id.tutorialBackButton);
        finishButton = (Button) view.findViewById(R.id.tutorialFinishButton);
        iconView = (ImageView) view.findViewById(R.id.tutorialDisplayIcon);
        descriptionView = (TextView) view.findViewById(R.id.tutorialText);
        leftGuideline = (Guideline) view.findViewById(R.id.tutorial_grayout_rectangle_left_guideline);
        topGuideline = (Guideline) view.findViewById(R.id.tutorial_grayout_rectangle_top_guideline);
        rightGuideline = (Guideline) view.findViewById(R.id.tutorial_grayout_rectangle_right_guideline);
        bottomGuideline = (Guideline) view.findViewById(R.id.tutorial_grayout_rectangle_bottom_guideline);
        overlayView = view.findViewById(R.id.tutorial_grayout_fullscreen);
        moreHelpButton = (TextView) view.findViewById(R.id.tutorialMoreHelpButton);
        final ImageView closeButton = (ImageView) view.findViewById(R.id.tutorialCloseButton);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextStep();
            }
        });
        moreHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextStep();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPreviousStep();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinishClicked();
            }
        });
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinishClicked();
            }
        });

        // Theme Tutorial
        IPETheme currentTheme = null;
        OrganizationContext currentOrganizationContext = ContextProvider.getInstance().getOrganizationContext();
        IPEOrganization currentOrganization = currentOrganizationContext != null ? currentOrganizationContext.getOrganization() : null;
        if (currentOrganization != null) {
            currentTheme = currentOrganization.getTheme();
        }

        // Tutorial desc and icons
        if (currentTheme != null) {
            descriptionView.setTextColor(currentTheme.getTextColor());
            backButton.setColorFilter(currentTheme.getTintColor());
            nextButton.setColorFilter(currentTheme.getTintColor());
            finishButton.setBackgroundColor(currentTheme.getTintColor());
        }

        // OnTouchListener for the whole pop up.
        final GestureDetector detector = new GestureDetector(getContext(), new TutorialFragmentGestureListener());
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return detector.onTouchEvent(motionEvent);
            }
        });
    }

    private void goToPreviousStep() {
        // At the first step back does nothing, which also makes right flings there a no-op.
        if (currentStepIndex == 0) {
            // no back here
            return;
        }
        // Leaving the last step brings the next arrow back in place of the finish button.
        if (currentStepIndex == filteredModel.getTutorialSteps().size() - 1) {
            nextButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.INVISIBLE);
        }
        --currentStepIndex;
        showCurrentStep();
    }

    private void onFinishClicked() {
        dismissTutorial();
    }

    private void goToNextStep() {

        // No upper bound check here; callers keep the index below the filtered step count.
        currentStepIndex++;

        // Once a next step is clicked, we don't need to show "more help".
        moreHelpButton.setVisibility(View.GONE);

        // The progress dots are hidden on the first screen of a non-forced multi-step tutorial and
        // appear once the user moves on.
        if (filteredModel.getTutorialSteps().size() > 1) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (currentStepIndex == filteredModel.getTutorialSteps().size() - 1) {
            nextButton.setVisibility(View.INVISIBLE);
            finishButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.INVISIBLE);
        }
        showCurrentStep();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getView() != null) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.wp_appear);
            getView().setAnimation(animation);
        }

        Dialog d = getDialog();
        if (d != null && d.getWindow() != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Position at the top of the screen and in-line with the edges of the screen
                d.getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

                d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Removes the default dim so only the overlay view darkens the screen.
                d.getWindow().getAttributes().dimAmount = 0.0f;
            }
            // Set dialog window to be full screen. Setting the x and y height to MATCH_PARENT makes it full screen.
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Re-marks the tutorial active here, since onStop clears it each time the fragment stops.
        setCancelable(true);
        PETutorialController.setActiveTutorialId(tutorialModel.getTutorialId());

        // Steps are filtered again on every start, so a view that has since disappeared drops its
        // step; the index restarts at 0.
        filterSteps();
        if (filteredModel.getTutorialSteps().size() == 0) {
            dismissTutorial();
            return;
        }
        resetProgress();

    }

    /**
     * Resets the step display to the first step
     */
    private void resetProgress() {
        currentStepIndex = 0;
        progressBar.setSize(filteredModel.getTutorialSteps().size());
        updateStepContent();

        // Non-forced tutorials start on the finish button even with several steps; users reach the
        // rest through "more help".
        if (currentStepIndex == filteredModel.getTutorialSteps().size() - 1 || !isForced) {
            nextButton.setVisibility(View.INVISIBLE);
            finishButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.INVISIBLE);
        }

        if (filteredModel.getTutorialSteps().size() > 1 && !isForced) {
            moreHelpButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
        // One dot alone carries no progress information, so the bar is hidden.
        if (filteredModel.getTutorialSteps().size() == 1) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        showCurrentStep();
    }

    /**
     * Changes text(and icon if necessary) of the tutorial fragment to the current step
     */
    private void updateStepContent() {

        // Show step text
        descriptionView.setText(getStepText());

        // Show step icon
        if (hasStepIcon()) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(getStepIconResId());
        } else {
            iconView.setVisibility(View.GONE);
        }
    }

    /**
     * Updates and stores tutorial bounds around the targeted view
     */
    private void updateHighlightBounds() {
        if (targetView != null) {
            Rect viewBounds = getViewBounds(targetView);

            savedLeft = viewBounds.left;
            savedRight = viewBounds.right;
            savedTop = viewBounds.top;
            savedBottom = viewBounds.bottom;
        }
    }

    private void clearHighlight() {
        targetView = null;
        overlayView.setVisibility(View.GONE);
    }

    private void showCurrentStep() {
        clearHighlight();
        progressBar.setSelection(currentStepIndex);

        // Determine back arrow visibility
        if (currentStepIndex == 0) {
            backButton.setVisibility(View.INVISIBLE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }

        loadCurrentStep();
        // Must follow loadCurrentStep, which sets targetView and the saved bounds these guidelines
        // read.
        updateGuidelines();

        // We must update the description of the tutorial fragment in order for screen readers to read the correct text
        descriptionView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * Updates the placement of the highlight corners around the target view
     */
    private void updateGuidelines() {
        // Without a target the guidelines span the whole overlay, so the full screen is grayed
        // out.
        if (targetView == null) {
            overlayView.setVisibility(View.VISIBLE);
            leftGuideline.setGuidelineBegin(0);
            rightGuideline.setGuidelineBegin(overlayView.getWidth());
            topGuideline.setGuidelineBegin(0);
            bottomGuideline.setGuidelineBegin(overlayView.getHeight());
        } else if (targetView != null) {
            overlayView.setVisibility(View.GONE);
            // Negative bounds, e.g. a view scrolled above the frame top, leave that guideline
            // where it was.
            if (savedLeft >= 0) {
                leftGuideline.setGuidelineBegin(savedLeft);
            }
            if (savedRight >= 0) {
                rightGuideline.setGuidelineBegin(savedRight);
            }
            if (savedTop >= 0) {
                topGuideline.setGuidelineBegin(savedTop);
            }
            if (savedBottom >= 0) {
                bottomGuideline.setGuidelineBegin(savedBottom);
            }
        }
    }

    /**
     * Fetches the current stepUIModel and updates the displayed text and icon
     */
    private void loadCurrentStep() {
        // The filtered list is not empty here; onStart dismisses a tutorial with no visible step.
        currentStep = filteredModel.getTutorialSteps().get(currentStepIndex);
        updateStepContent();
        if (hasStepIcon()) {
            iconView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.wp_appear));
        }
        findTargetView();
    }

    private void filterSteps() {
        List<PETutorialStepUIModel> uiSteps = new ArrayList<>();
        int size = tutorialModel.getTutorialSteps().size();
        // id needs to be a valid View
        for (int i = 0; i < size; i++) {
            try {
                PETutorialStepUIModel step = tutorialModel.getTutorialSteps().get(i);
                if (PETutorialController.isStepVisible(step, (AppCompatActivity) getActivity(), tutorialModel.getPatientContext())) {
                    uiSteps.add(step);
                }
            } catch (Resources.NotFoundException e) {
                Log.e("generateTutorialUISteps", "Invalid id provided");
                // this step will be filtered out
            }
        }
        // Built from the visible steps only; every index in this class refers to this list, not
        // tutorialModel.
        filteredModel = new PETutorialUIModel(uiSteps);
    }

    private void findTargetView() {
        int id = currentStep.getViewResId(getContext());
        // After detachment there is no activity, so the step shows without a highlight.
        if (getActivity() != null) {
            targetView = getActivity().findViewById(id);
        } else {
            targetView = null;
        }
        updateHighlightBounds();
    }

    /**
     * Gesture listener used to determine quick left & right motions on the tutorial
     * fragment that result in the top content section of the tutorial changing. Only Fling & touch down are utilized.
     */
    private class TutorialFragmentGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

            boolean goLeft = false;
            boolean goRight = false;
            // If vertical motion is significant then we'll say that we are just flinging up/down and not left/right.
            if (Math.abs(velocityX) < Math.abs(velocityY)) {
                return false;
            }

            // If velocity is not significant, ignore it as well
            if (Math.abs(velocityX) < UiUtil.dpToPx(getContext(), 750)) {
                return false;
            }

            if (velocityX < 0) {
                // If the user is flinging left, then assume they want to go to the next view
                goRight = true;
                // No next step after the last one.
                if (currentStepIndex >= filteredModel.getTutorialSteps().size() - 1) {
                    return false;
                }
            } else if (velocityX > 0) {
                // If the user is flinging right then assume they want to go to the previous view
                goLeft = true;
            } else {
                return false;
            }

            if (goLeft) {
                goToPreviousStep();
                return true;
            } else if (goRight) {
                // If the next button hasn't been clicked once yet, the next step option will not appear.
                if (nextButton.getVisibility() == View.VISIBLE) {
                    goToNextStep();
                }
                return true;
            } else {
                return false;
            }

        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down is required for the detector to report the later fling.
            return true;
        }


    }
}
