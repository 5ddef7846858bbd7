package com.brivitra.patientengagement.authentication.twofactor;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * For some two-factor delivery methods the user must have certain contact information on file.
 * This screen informs the user that this contact information is missing and instructs them on how
 * to add it to their profile.
 */
public class TwoFactorMissingContactInfoFragment extends Fragment {

    /**
     * Set only when the attaching context implements IComponentHost; null means no title update.
     */
    private IComponentHost componentHost;
    private TextView titleTextView;
    private TextView instructionsTextView;

    /**
     * Creates a new instance of the fragment
     * @param userContext the user context
     * @param workflow the two-factor workflow
     */
    public static TwoFactorMissingContactInfoFragment newInstance(UserContext userContext, TwoFactorWorkflow workflow) {
        TwoFactorMissingContactInfoFragment fragment = new TwoFactorMissingContactInfoFragment();

        Bundle args = new Bundle();
        args.putParcelable("userContext", userContext);
        args.putSerializable("twoFactorWorkflow", workflow);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Public no-argument constructor needed for framework re-creation; arguments come from
     * newInstance.
     */
    public TwoFactorMissingContactInfoFragment(){}


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof IComponentHost) {
            this.componentHost = (IComponentHost)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wp_two_factor_missing_contact_info_fragment, container,false);
        this.titleTextView = (TextView) v.findViewById(R.id.wp_title_text_view);
        this.instructionsTextView = (TextView) v.findViewById(R.id.wp_instructions_text_view);
        this.populateText();
        this.applyTheme(v);

        // Omit the title in post-login workflows
        if(this.getWorkflow().isPostLoginWorkflow()) {
            this.titleTextView.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Avoid stealing the focus away from other controls until the heading is first focused
        this.requestAccessibilityFocus(this.titleTextView);
    }

    /** Set the translated strings */
    private void populateText() {
        String instructionsP1 = this.getString(R.string.wp_two_factor_missing_contact_info_instructions_p1);
        String instructionsP2;
        // Second paragraph depends on whether the user has already logged in, since the steps to
        // add contact info differ.
        if(this.getWorkflow().isPostLoginWorkflow()) {
            instructionsP2 = this.getString(R.string.wp_two_factor_missing_contact_info_instructions_p2_postlogin);
        } else {
            instructionsP2 = this.getString(R.string.wp_two_factor_missing_contact_info_instructions_p2_prelogin);
        }
        String[] instructionsLines = new String[]{
                instructionsP1,
                instructionsP2
        };

        this.titleTextView.setText(R.string.wp_two_factor_missing_contact_info_title);
        if(this.componentHost != null) {
            // The host title uses the general two-factor title, while the in-page heading names
            // the missing contact info.
            this.componentHost.setComponentTitle(this.getString(R.string.wp_two_factor_authentication_title));
        }
        // Paragraphs are joined by a blank line, e.g. "P1\n\nP2", into one text view.
        this.instructionsTextView.setText(TextUtils.join("\n\n", instructionsLines));
    }

    /** Alter component colors based on the theme. */
    private void applyTheme(View parentView) {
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
            parentView.setBackgroundColor(theme.getBackgroundColor());
        }
    }

    /** Get the current user context  */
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
        // Falls back to Unknown rather than null so callers can call isPostLoginWorkflow without a
        // null check.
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
        // 500 ms wait so other elements can declare their content descriptions before focus moves
        // to the heading.
        final long AVOID_STEALING_FOCUS_DELAY_MS = 500;
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, AVOID_STEALING_FOCUS_DELAY_MS);
    }
}
