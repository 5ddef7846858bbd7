package com.brivitra.patientengagement.authentication.twofactor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.AuthServiceLocator;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.callbacks.ResultCallback;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * The final fragment in two-factor opt-in workflow. This page serves as a confirmation.
 */
public class TwoFactorOptInConfirmationFragment extends Fragment {

    private IComponentHost componentHost;
    /**
     * Set only when the attaching context implements ResultCallback; the finish button falls back
     * to closing the activity when null.
     */
    private ResultCallback confirmationListener;

    private TextView  titleTextView;
    private ImageView iconImageView;
    private TextView  subtitleTextView;
    private TextView  reminderTextView;
    private BottomButton finishButton;

    /**
     * Create a new instance of the fragment
     *
     * @param userContext current user context
     * @param workflow    the activation context
     */
    public static TwoFactorOptInConfirmationFragment newInstance(UserContext userContext, TwoFactorWorkflow workflow) {
        TwoFactorOptInConfirmationFragment fragment = new TwoFactorOptInConfirmationFragment();

        Bundle args = new Bundle();
        args.putParcelable("userContext", userContext);
        args.putSerializable("twoFactorWorkflow", workflow);
        fragment.setArguments(args);

        return fragment;
    }

    public TwoFactorOptInConfirmationFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IComponentHost) {
            this.componentHost = (IComponentHost) context;
        }
        if(context instanceof ResultCallback) {
            this.confirmationListener = (ResultCallback) context;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In post-login workflows the flow is complete here, so report success to the host activity.
        if(this.getActivity() != null && this.getWorkflow().isPostLoginWorkflow()) {
            this.getActivity().setResult(Activity.RESULT_OK);
        }

        // Only mark the prompt as shown on the first launch of the fragment, not when it is recreated.
        if (savedInstanceState != null) {
            return;
        }
        // Mark that the user has been prompted.
        this.markPromptShown();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wp_two_factor_opt_in_confirmation_fragment, container, false);
        this.titleTextView = (TextView) v.findViewById(R.id.wp_title_text_view);
        this.iconImageView = (ImageView) v.findViewById(R.id.wp_image_view);
        this.subtitleTextView = (TextView) v.findViewById(R.id.wp_subtitle_text_view);
        this.reminderTextView = (TextView) v.findViewById(R.id.wp_reminder_text_view);
        this.finishButton = (BottomButton) v.findViewById(R.id.wp_finish_button);

        this.populateText();
        this.setupClickListeners();
        this.applyTheme(v);

        if(this.getWorkflow().isPostLoginWorkflow()) {
            this.titleTextView.setVisibility(View.GONE);
        }

        // Alter the icon in the enrollment workflow
        if(this.getWorkflow() == TwoFactorWorkflow.Enrollment) {
            int height = (int) UiUtil.convertDpToPixels(this.getContext(), 160.0F);
            this.iconImageView.getLayoutParams().height = height;
            this.iconImageView.setImageResource(R.drawable.wp_two_factor_enrollment_skipped_icon);
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Avoid stealing the focus away from other controls until the subtitle is first focused
        this.requestAccessibilityFocus(this.subtitleTextView);

        // Animate the icon growing and shrinking back
        this.iconImageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewPropertyAnimator animator = iconImageView.animate();
                animator.scaleX(1.33f);
                animator.scaleY(1.33f);
                animator.setDuration(333);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        ViewPropertyAnimator animator = iconImageView.animate();
                        animator.scaleX(1f);
                        animator.scaleY(1f);
                        animator.setDuration(333);
                        animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    }
                });
            }
        }, 300);
    }

    /**
     * Set the translated strings
     */
    private void populateText() {
        // Navtitle
        if (this.getWorkflow() == TwoFactorWorkflow.Enrollment) {
            titleTextView.setText(R.string.wp_two_factor_enrollment_title);
        } else {
            if (this.componentHost != null) {
                this.componentHost.setComponentTitle(this.getString(R.string.wp_two_factor_opt_in_confirm_title));
            }
        }

        if (this.getWorkflow() == TwoFactorWorkflow.OptIn) {
            this.subtitleTextView.setText(R.string.wp_two_factor_opt_in_confirm_subtitle_opt_in);
            this.reminderTextView.setText(R.string.wp_two_factor_opt_in_confirm_reminder_opt_in);
        } else if (this.getWorkflow() == TwoFactorWorkflow.OptOut || this.getWorkflow() == TwoFactorWorkflow.Enrollment) {
            this.subtitleTextView.setText(R.string.wp_two_factor_opt_in_confirm_subtitle_opt_out);
            this.reminderTextView.setText(R.string.wp_two_factor_opt_in_confirm_reminder_opt_out);
        }

        if (this.getWorkflow() == TwoFactorWorkflow.Enrollment) {
            this.finishButton.setText(this.getString(R.string.wp_two_factor_enrollment_continue_button).toUpperCase());
        } else {
            this.finishButton.setText(this.getString(R.string.wp_two_factor_opt_in_finish_button).toUpperCase());
        }

    }

    /**
     * Set the click listeners
     */
    private void setupClickListeners() {
        this.finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notify the listener in the enrollment workflow, otherwise close the activity
                if(getWorkflow() == TwoFactorWorkflow.Enrollment && confirmationListener != null){
                    confirmationListener.onResult(true);
                }
                else if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }
    /**
     * Alter component colors based on the theme.
     */
    private void applyTheme(View view) {
        if (this.getUserContext() == null
                || this.getUserContext().getOrganization() == null) {
            return;
        }
        IPETheme theme = this.getUserContext().getOrganization().getTheme();
        if (theme == null) {
            return;
        }

        // Matching activity color in post-login workflows
        if(this.getWorkflow().isPostLoginWorkflow()) {
            view.setBackgroundColor(theme.getBackgroundColor());
        }
    }

    /**
     * Mark that user was prompted from this workflow.
     */
    private void markPromptShown() {
        // Nothing is recorded without a user context, since settings are looked up per user.
        if (this.getUserContext() == null) {
            return;
        }
        UserContext userContext = this.getUserContext();
        AuthServiceLocator.getWebRequests()
                .createUpdateOptInStatusRequest(userContext)
                .execute();
    }

    /**
     * Get the current user context
     */
    private UserContext getUserContext() {
        if (getArguments() == null || !getArguments().containsKey("userContext")) {
            return null;
        }
        return getArguments().getParcelable("userContext");
    }

    /**
     * Get the two-factor workflow
     */
    private TwoFactorWorkflow getWorkflow() {
        // Missing or null workflow becomes Unknown, which matches none of the specific branches
        // above.
        if (getArguments() == null || !getArguments().containsKey("twoFactorWorkflow")) {
            return TwoFactorWorkflow.Unknown;
        }

        TwoFactorWorkflow value = (TwoFactorWorkflow) getArguments().getSerializable("twoFactorWorkflow");
        return (value != null) ? value : TwoFactorWorkflow.Unknown;
    }

    /**
     * When the fragment first appears onscreen, send an accessibility event to force the
     * focus to be set to the provided view. This is not done immediately, as that can interfere
     * with other elements on the screen declaring their content descriptions.
     *
     * @param view the view that should receive accessibility focus
     */
    private void requestAccessibilityFocus(final View view) {
        if (getView() == null) {
            return;
        }
        // 500 ms delay so other elements can declare their content descriptions before focus moves
        // to the subtitle.
        final long AVOID_STEALING_FOCUS_DELAY_MS = 500;
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, AVOID_STEALING_FOCUS_DELAY_MS);
    }
}
