/*
 * Builds one page of the home page onboarding flow: a subclass supplies title, description and
 * illustration, and this fragment inflates a shared page layout, fills it in, tints it from the
 * organization theme and wires the back and next buttons. Page data travels as fragment arguments
 * made by createArguments and read back by readArguments under the same three keys. onCreateView
 * fixes the order: subclass content, then initViews, then navigation binding. Button presses are
 * forwarded to an OnboardingPagerCallback given through setListener; without one they do nothing.
 */
package com.brivitra.patientengagement.homepage.onboarding;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.R;

/**
 * Base fragment for home page onboarding. Subclasses supply the title, description and illustration of the page.
 */
public abstract class BaseOnboardingFragment extends Fragment implements OnboardingNavigationListener {

    protected FrameLayout m_upperView;

    protected ImageView m_circleView;

    protected ImageView m_illustrationView;

    protected OnboardingTextContentView m_textContent;

    protected OnboardingNavigationControlView m_navigationControl;

    protected OnboardingPagerCallback m_listener;

    protected UserContext m_userContext;

    /**
     * The first and last flags stay false when no arguments are set; first disables back, last
     * turns next into finish.
     */
    protected boolean m_isFirst = false;

    protected boolean m_isLast = false;

    protected static Bundle createArguments(UserContext userContext, boolean isFirst, boolean isLast) {
        Bundle bundle = new Bundle();
        // These keys must match the ones in readArguments; a mismatched key leaves the field at
        // its default, null or false.
        bundle.putParcelable("Onboarding_UserContext", userContext);
        bundle.putBoolean("Onboarding_IsFirst", isFirst);
        bundle.putBoolean("Onboarding_IsLast", isLast);
        return bundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_hmp_onboarding_page, container, false);
        m_upperView = (FrameLayout) view.findViewById(R.id.wp_upper_view);
        m_circleView = (ImageView) view.findViewById(R.id.wp_circle_view);
        m_illustrationView = (ImageView) view.findViewById(R.id.wp_image_view);
        m_textContent = (OnboardingTextContentView) view.findViewById(R.id.wp_onboarding_text_content);
        m_navigationControl = (OnboardingNavigationControlView) view.findViewById(R.id.wp_onboarding_navigation_control);
        // This hook runs before initViews reads the arguments, so here m_userContext and the flags
        // may not yet hold this page's values.
        inflateContent(inflater);
        initViews(view);
        // Binding comes after initViews so the control gets the user context just read from the
        // arguments, and m_isLast below is set by then too.
        m_navigationControl.bind(m_userContext, this);
        if (m_isLast) {
            m_navigationControl.setCompleteLabel();
        }
        return view;
    }

    /**
     * Initialize all of the views, along with any logic that may need to be executed at this time.
     * Note: Subclasses should override onViewsReady instead.
     *
     * @param view The root view of the Fragment.
     */
    public void initViews(View view) {
        // Arguments are read first because bindText and applyTheme depend on m_userContext, and
        // the back-button check at the end depends on m_isFirst.
        readArguments();
        bindText();
        applyTheme(view);
        bindIllustration();
        onViewsReady();
        if (m_isFirst) {
            m_navigationControl.disableBackButton();
        }
    }

    public void onViewsReady() {
        /* Intentionally Empty */
    }

    public void readArguments() {
        Bundle args = getArguments();
        // With no arguments the fields keep their current values, which for a new fragment are
        // null and false.
        if (args != null) {
            m_userContext = args.getParcelable("Onboarding_UserContext");
            m_isFirst = args.getBoolean("Onboarding_IsFirst");
            m_isLast = args.getBoolean("Onboarding_IsLast");
        }
    }

    /**
     * Override this method to inflate a custom layout into the onboarding page
     *
     * @param inflater LayoutInflater
     */
    protected void inflateContent(LayoutInflater inflater) {
        // Do nothing
    }

    protected String getTitle() {
        return "";
    }

    protected String getDescription() {
        return "";
    }

    protected Drawable getIllustration() {
        return null;
    }

    /**
     * The default getters give an empty title and description, so a subclass that overrides
     * neither shows blank text.
     */
    protected void bindText() {
        m_textContent.setContent(getTitle(), getDescription());
    }

    @Override
    public void onBack() {
        if (m_listener != null) {
            m_listener.previousPage();
        }
    }

    @Override
    public void onNext() {
        if (m_listener != null) {
            // On the last page next finishes the flow instead of advancing.
            if (m_isLast) {
                m_listener.onFinish();
            } else {
                m_listener.nextPage();
            }
        }
    }

    protected void applyTheme(View rootView) {
        // Any missing link from user context to theme leaves the layout's own colors untouched.
        if (m_userContext == null || m_userContext.getOrganization() == null) {
            return;
        }
        IPETheme theme = m_userContext.getOrganization().getTheme();
        if (theme == null) {
            return;
        }
        rootView.setBackgroundColor(getResources().getColor(R.color.wp_White));
        m_upperView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BRAND_BACKGROUND));
        // The circle is drawn at 10% opacity over the branded upper background.
        m_circleView.setAlpha(0.1f);
        m_textContent.applyTheme(theme);
    }

    protected void bindIllustration() {
        m_illustrationView.setImageDrawable(getIllustration());
    }

    public void setListener(OnboardingPagerCallback listener) {
        m_listener = listener;
    }
}
